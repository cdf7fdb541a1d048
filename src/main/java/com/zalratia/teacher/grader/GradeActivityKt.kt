package com.zalratia.teacher.grader
