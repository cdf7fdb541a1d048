@file:JvmName("EvidenceHelperKt")

package com.zalratia.teacher.helpers

/**
 * Request codes passed to startActivityForResult and requestPermissions. Result handlers match on
 * these values, so they must stay distinct.
 */
const val REQUEST_IMAGE_CAPTURE = 1
const val GALLERY_REQUEST = 2
const val REQUEST_PHOTO_LIBRARY = 500
