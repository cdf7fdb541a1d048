package com.zalratia.teacher.main
