package com.zalratia.teacher
