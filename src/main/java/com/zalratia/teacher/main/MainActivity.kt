package com.zalratia.teacher.main

/**
 * Request code for the camera permission request, used to match the result callback.
 */
private const val REQUEST_CAMERA = 100
