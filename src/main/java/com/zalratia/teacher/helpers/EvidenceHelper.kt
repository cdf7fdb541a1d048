/*
 * Lets a screen pick an evidence image through a bottom sheet, either from the camera or from the
 * device gallery. addPhotoSelected wires up the two sheet options. The camera option creates a
 * target file with createTemporaryFile, gives its content URI to the capture app and passes the
 * file to the completion. The gallery option asks for storage read permission and then opens the
 * picker. Results of both activities arrive at the calling activity under the request codes
 * declared here, and getRealPathFromURI turns a picked content URI into a file path.
 */
package com.zalratia.teacher.helpers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalratia.teacher.R
import com.zalratia.teacher.utilities.LOG_TAG
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Request codes passed to startActivityForResult and requestPermissions below; the calling
 * activity tells the camera, gallery and permission results apart by these values.
 */
const val REQUEST_IMAGE_CAPTURE = 1
const val GALLERY_REQUEST = 2
const val REQUEST_PHOTO_LIBRARY = 500

class EvidenceHelper {
    companion object {
        /**
         * Only builds the path JPEG_<stamp>.jpg inside the app's external Pictures directory, or
         * JPEG_<stamp>_thumbnail.jpg when isThumbnail is true. Only the directory is created, not
         * the file itself. The stamp has one-second resolution, so two calls in the same second
         * with the same flag return the same path.
         */
        fun createTemporaryFile(context: Context, isThumbnail: Boolean): File {
            var timeStamp: String? = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            timeStamp = if (isThumbnail) "${timeStamp}_thumbnail" else timeStamp

            val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

            val image = File("$storageDir/JPEG_$timeStamp.jpg")

            storageDir?.mkdirs()
            return image
        }

        fun addPhotoSelected(activity: Activity, finishAction: Runnable?, completion: AddPhotoCompletion) {
            val bottomSheetDialog = BottomSheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.evidence_bottom_sheet, null)
            bottomSheetDialog.setContentView(view)

            var currentImageFile: File? = null

            // Camera
            val camera = view.findViewById<LinearLayout>(R.id.evidence_bottom_sheet_camera)
            camera.setOnClickListener {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // When no app can handle image capture, nothing is launched, but the sheet is
                // still dismissed below.
                if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                    // Create the File where the photo should go
                    var photoFile: File? = null
                    try {
                        photoFile = createTemporaryFile(activity, false)
                    }
                    catch (ex: IOException) {
                        // Error occurred while creating the File
                        Log.d(LOG_TAG, "Error creating file: ${ex.localizedMessage}")
                    }
                    // Continue only if the File was successfully created

                    if (photoFile != null) {
                        // The authority must match the FileProvider declared in the app manifest;
                        // the capture app writes the photo to this URI rather than returning it.
                        val photoURI = FileProvider.getUriForFile(activity, "com.zalratia.teacher.fileprovider", photoFile)
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                        currentImageFile = photoFile

                        ActivityCompat.startActivityForResult(activity, takePictureIntent, REQUEST_IMAGE_CAPTURE, null)
                        // The file goes to the completion as soon as the capture activity starts,
                        // not when its result returns, so it may still be empty at this point.
                        completion.onPhotoSelected(currentImageFile!!)
                        finishAction?.run()
                    }
                }
                bottomSheetDialog.dismiss()
            }

            // Photo Library
            val library = view.findViewById<LinearLayout>(R.id.evidence_bottom_sheet_library)
            library.setOnClickListener {
                // The permission request is asynchronous, and the picker below is launched in the
                // same click without waiting for the user's answer.
                requestLibraryPermission(activity)

                val photoPickerIntent = Intent(Intent.ACTION_PICK)
                photoPickerIntent.type = "image/*"
                ActivityCompat.startActivityForResult(activity, photoPickerIntent, GALLERY_REQUEST, null)

                bottomSheetDialog.dismiss()
                finishAction?.run()
            }

            bottomSheetDialog.show()
        }

        /**
         * Requests the Photo Library permission, showing a rationale first when needed.
         */
        private fun requestLibraryPermission(activity: Activity) {
            Log.i(LOG_TAG, "Photo Library permission has NOT been granted. Requesting permission.")

            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.i(LOG_TAG, "Displaying Library permission rationale to provide additional context.")

                // Display a dialog with an explanation and a button to trigger the request.
                AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage("ZalraTia Teacher needs access to the external storage in order to upload images as evidence")
                        .setPositiveButton("Ok") { dialog, i ->
                            ActivityCompat.requestPermissions(
                                    activity,
                                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                    REQUEST_PHOTO_LIBRARY)
                        }.create().show()
            } else {
                // Photo Library permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_PHOTO_LIBRARY)
            }
        }

        /**
         * Queries the DATA column of contentUri, moves to the first row and returns its string
         * value. If the query gives no cursor, the non-null assertion throws a
         * NullPointerException.
         */
        fun getRealPathFromURI(activity: Activity, contentUri: Uri): String {
            @Suppress("DEPRECATION")
            val cursor = activity.managedQuery(contentUri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            val column_index = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor?.moveToFirst()
            return cursor?.getString(column_index!!)!!
        }
    }

    /**
     * Both methods have empty default bodies, so implementers override only the callbacks they
     * need.
     */
    interface AddPhotoCompletion {
        fun onPhotoSelected(file: File) {}
        fun onPhotoCancel() {}
    }
}
