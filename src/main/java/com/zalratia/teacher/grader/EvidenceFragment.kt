/*
 * Shows one student's evidence for a gradable as a list and lets the teacher add, replace, edit or
 * remove notes and photos. The arguments carry a student id and a gradable hash, and onCreate
 * resolves them through TeacherManager.cachedGradables, which newInstance fills first.
 * bindEvidenceInfo then pushes that student's evidence into the adapter, into the evidences field
 * (whose setter rebuilds the speed dial) and into the empty-state card. Camera and gallery photos
 * go through uploadFileToAmazon, which writes a thumbnail, fetches temporary credentials, uploads
 * both files with TransferUtility and, once the main file completes, saves a new Evidence record
 * through APIClient. Note edits come back from EvidenceActivity in onActivityResult and are saved
 * the same way, while upload progress and errors go to the host activity through
 * OnEvidenceFragmentUpdateListener.
 */
package com.zalratia.teacher.grader

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.zalratia.teacher.App
import com.zalratia.teacher.R
import com.zalratia.teacher.evidence.EvidenceActivity
import com.zalratia.teacher.evidence.NotesFragment
import com.zalratia.teacher.helpers.EvidenceCredentials
import com.zalratia.teacher.helpers.EvidenceService
import com.zalratia.teacher.models.Evidence
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.EvidenceCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.LOG_TAG
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call

/**
 * Bundle keys that newInstance writes and onCreate reads back.
 */
private const val ARG_GRADABLE_HASH: String = "gradable_hash"
private const val ARG_STUDENT_ID: String = "student_id"


class EvidenceFragment : Fragment(), OnEvidenceInteraction {

    private var listener: OnEvidenceFragmentUpdateListener? = null

    /**
     * Every assignment rebuilds the speed dial actions through updateFAB. Before onCreateView the
     * speed dial is still null, so the call does nothing then, which is why onCreateView calls
     * updateFAB again.
     */
    private var evidences: List<Evidence>? = null
        set(value) {
            field = value
            updateFAB()
        }

    /**
     * Starts empty and is kept for the fragment's whole life; bindEvidenceInfo replaces its list
     * instead of creating a new adapter. Passing this as the listener routes the row buttons to
     * the onEvidence...Clicked overrides below.
     */
    private var recyclerViewAdapter = EvidenceAdapter(mutableListOf(), this)
    private var recyclerView: RecyclerView? = null
    private var linearLayoutManager: LinearLayoutManager? = null

    private var noEvidenceView: LinearLayout? = null

    /**
     * Every Snackbar in this class anchors to this view, so it must be assigned in onCreateView
     * before any save or upload callback shows one; reading a lateinit before assignment throws.
     */
    lateinit var rootView: FrameLayout

    private var speedDialView: SpeedDialView? = null

    internal var gradable: Gradable? = null
    internal var student: Student? = null

    //Reference to the notes fragment
    private var notesFragment: NotesFragment? = null

    private var sdPhotoItem: SpeedDialActionItem? = null
    private var sdNoteItem: SpeedDialActionItem? = null

    internal var uploadedBitmap: Bitmap? = null

    /**
     * Holds the camera output file from the moment the capture intent is launched until
     * onActivityResult uploads it; a completed upload deletes the file and clears this field.
     */
    internal var currentImageFile: File? = null

    /**
     * Must be implemented by the host activity, as onAttach enforces; the percentage runs from 0
     * to 100.
     */
    interface OnEvidenceFragmentUpdateListener {
        fun onEvidenceProgressChanged(percentage: Float)
        fun onEvidenceError()
        fun onEvidenceUploadCompleted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // The !! makes arguments without a gradable hash throw here; if the hash is missing
            // from the cache, gradable and student both stay null.
            val gradableHash = args.getString(ARG_GRADABLE_HASH)!!
            this.gradable = TeacherManager.cachedGradables[gradableHash]
            this.student = gradable?.getStudentWithID(args.getLong(ARG_STUDENT_ID))
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_evidence, container, false)

        //The root view of our fragment
        rootView = view.findViewById(R.id.evidence_root_view)

        recyclerView = view?.findViewById(R.id.evidence_recycler_view)
        noEvidenceView = view?.findViewById(R.id.no_evidence_card)

        recyclerView?.adapter = recyclerViewAdapter
        // apply stores the new layout manager in linearLayoutManager in the same step as assigning
        // it to the list.
        recyclerView?.layoutManager = LinearLayoutManager(activity).apply { linearLayoutManager = this }

        notesFragment = NotesFragment()

        setupSpeedDialView(view)

        // Both run after setup because bindEvidenceInfo may have set evidences before the view
        // existed, when these updates had no views to change.
        updateViewVisibility()
        updateFAB()

        return view
    }

    companion object {

        /**
         * Request codes that onActivityResult matches to tell camera, gallery and note-editor
         * results apart; 500 is used only for the storage permission request.
         */
        private const val REQUEST_TAKE_PHOTO = 1
        private const val PICK_IMAGE_REQUEST = 2
        private const val REQUEST_EDIT_NOTE = 3
        private const val READ_EXTERNAL_STORAGE_REQUEST = 500

        @JvmStatic
        fun newInstance(student: Student, gradable: Gradable): EvidenceFragment {
            val fragment = EvidenceFragment()
            val args = Bundle()
            // The gradable goes into a process-wide cache keyed by its access hash, so only the
            // hash travels in the Bundle and onCreate reads the object back from the cache.
            TeacherManager.cachedGradables[gradable.accessHash] = gradable
            args.putLong(ARG_STUDENT_ID, student.id)
            args.putString(ARG_GRADABLE_HASH, gradable.accessHash)
            fragment.arguments = args
            return fragment
        }
    }

    private fun requestLibraryPermission() {
        Log.i(LOG_TAG, "Photo Library permission has NOT been granted. Requesting permission.")

        // This is true only after an earlier denial, so a first request goes straight to the
        // system prompt, while a repeat request first shows an explanation dialog whose OK button
        // asks again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

            Log.i(LOG_TAG, "Displaying Library permission rationale to provide additional context.")
            AlertDialog.Builder(requireActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage("ZalraTia Teacher needs access to the external storage in order to upload images as evidence")
                    .setPositiveButton("Ok"
                    ) { _, _ ->
                        ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                READ_EXTERNAL_STORAGE_REQUEST)
                    }
                    .create()
                    .show()

        } else {
            ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    READ_EXTERNAL_STORAGE_REQUEST)
        }
    }

    private fun setupSpeedDialView(view: View?) {
        val viewBackgroundColor = R.color.primaryButtonBackground
        val labelBackgroundColor = R.color.fabLabelBackground

        val context = requireContext()
        val fabColor = ContextCompat.getColor(context, viewBackgroundColor)
        val labelColor = ContextCompat.getColor(context, labelBackgroundColor)

        speedDialView = view?.findViewById(R.id.floatingActionButton)
        // Both action items are built once and kept in fields so that updateFAB can remove and
        // re-add the same instances.
        sdPhotoItem = SpeedDialActionItem.Builder(R.id.fab_photos, R.drawable.ic_fab_photo_24)
                .setFabBackgroundColor(fabColor)
                .setLabelBackgroundColor(labelColor)
                .setLabel("Photos")
                .create()
                .also {
                    speedDialView?.addActionItem(it)
                }

        sdNoteItem = SpeedDialActionItem.Builder(R.id.fab_notes, R.drawable.ic_fab_notes_24)
                .setFabBackgroundColor(fabColor)
                .setLabelBackgroundColor(labelColor)
                .setLabel("Notes")
                .create()
                .also {
                    speedDialView?.addActionItem(it)
                }

        //Add a photo or open the notes editor
        speedDialView?.setOnActionSelectedListener { actionItem ->
            when (actionItem.id) {
                R.id.fab_photos -> {
                    addPhotoSelected(null)
                }

                // Tab index 1 opens the notes tab of EvidenceActivity.
                R.id.fab_notes -> openEvidenceDetails(1)
            }
            // Returning false lets the speed dial close its menu after an action is picked.
            false
        }
    }

    /**
     * onAdded runs right after the camera or picker activity is launched, not once a photo
     * arrives; onEvidenceReplaceClicked uses it to archive the old photo.
     */
    private fun addPhotoSelected(onAdded: Runnable?) {
        val dialog = BottomSheetDialog(requireActivity())
        val sheetView = requireActivity().layoutInflater.inflate(R.layout.evidence_bottom_sheet, null)
        dialog.setContentView(sheetView)

        val cameraButton = sheetView.findViewById<LinearLayout>(R.id.evidence_bottom_sheet_camera)
        cameraButton.setOnClickListener {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Goes ahead only when some app can handle image capture; otherwise the sheet just
            // closes.
            if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
                val photoFile: File? = try {
                    createTemporaryFile(false)

                } catch (ex: IOException) {
                    Log.d(LOG_TAG, "Error creating file: ${ex.localizedMessage}")
                    null
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera app writes into the file through a FileProvider content Uri, and
                    // this authority must match a FileProvider registered by the app.
                    val photoURI: Uri = FileProvider.getUriForFile(
                            requireActivity(),
                            "com.zalratia.teacher.fileprovider",
                            photoFile)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // Kept in a field because the capture result intent is not read for the file;
                    // onActivityResult uploads currentImageFile instead.
                    currentImageFile = photoFile
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
                    if (onAdded != null)
                        onAdded.run()
                }
            }
            dialog.dismiss()
        }

        val libraryButton = sheetView.findViewById<LinearLayout>(R.id.evidence_bottom_sheet_library)
        libraryButton.setOnClickListener {
            requestLibraryPermission()
            val intent = Intent(Intent.ACTION_PICK)
            // ACTION_PICK with an image MIME type opens a gallery chooser, and the chosen content
            // Uri comes back under PICK_IMAGE_REQUEST.
            intent.type = "image/*"
            startActivityForResult(intent, PICK_IMAGE_REQUEST)
            dialog.dismiss()
            if (onAdded != null)
                onAdded.run()
        }

        dialog.show()
    }

    /**
     * Updates the FAB to only show buttons for photo and note
     * if there isn't an existing element for the option
     */
    private fun updateFAB() {
        // Both items are removed first so that the rebuild below never adds an action twice.
        speedDialView?.removeActionItem(sdPhotoItem)
        speedDialView?.removeActionItem(sdNoteItem)

        var showPhoto = true
        var showNote = true

        // Evidence type 0 is a note, 1 is a photo
        if (evidences != null) {
            // Example: a list with one note and one photo clears both flags and hides the whole
            // speed dial, while a list with only a note leaves just the Photos action.
            for (evidence in evidences!!) {
                if (evidence.evidenceType == 1) {
                    showPhoto = false
                } else if (evidence.evidenceType == 0) {
                    showNote = false
                }
            }
        }

        if (!showNote && !showPhoto) {
            speedDialView?.visibility = View.GONE
        } else {
            speedDialView?.visibility = View.VISIBLE

            if (showPhoto) {
                speedDialView?.addActionItem(sdPhotoItem)
            }

            if (showNote) {
                speedDialView?.addActionItem(sdNoteItem)
            }
        }
    }

    /**
     * Touches views, so callers must be on the main thread; the save callbacks post it with
     * runOnUiThread.
     */
    fun bindEvidenceInfo(student: Student, gradable: Gradable) {
        this.student = student
        this.gradable = gradable

        val studentEvidences = gradable.getEvidenceForStudent(student)

        //We also update our internal array
        this.recyclerViewAdapter.update(studentEvidences)

        // Assigned after the adapter update so that the setter's updateFAB sees the new list.
        this.evidences = studentEvidences

        updateViewVisibility()
    }

    private fun updateViewVisibility() {
        // Null and empty both count as no evidence, and both show the placeholder card.
        if (evidences == null || evidences!!.isEmpty()) {
            noEvidenceView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            noEvidenceView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    /**
     * Builds a path under the app's external Pictures directory named JPEG_<yyyyMMdd_HHmmss>.jpg,
     * with _thumbnail before the extension when asked; two calls with the same flag within one
     * second give the same path.
     */
    private fun createTemporaryFile(thumbnail: Boolean): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        var imageFileName = "/JPEG_$timeStamp"

        if (thumbnail) {
            imageFileName = "${imageFileName}_thumbnail"
        }

        val storageDir = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Only the path is built here and the file itself is not created; the leading slash in the
        // name plus the added '/' give a double separator, which File normalizes.
        val image = File(storageDir.toString() + '/'.toString() + imageFileName + ".jpg")
        // mkdirs makes sure the directory exists before a caller writes to the path.
        storageDir?.mkdirs()
        return image
    }

    private fun writeBitmapToFile(bitmap: Bitmap, file: File) {
        val out = FileOutputStream(file)
        // Writes PNG data; the quality argument of 100 is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.flush()
        out.close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        //The user has just taken a picture using his camera
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The camera result intent is not used; the file chosen before launch is uploaded
            // instead.
            val intentPicture = currentImageFile

            // Start Upload into S3
            if (intentPicture != null) {
                uploadFileToAmazon(intentPicture)
            } else {
                // When there is no camera file, an error Snackbar is shown instead of an upload.
                handleUploadError()
            }
        }

        //User has selected an image from library
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            // The gallery Uri is turned into a file path through the MediaStore DATA column so
            // that the upload can read it as a File.
            val uri = data?.data!!
            val path = getRealPathFromURI(uri)

            // Start Upload into S3
            uploadFileToAmazon(File(path))

        }

        //User has edited Evidence Notes
        if (requestCode == REQUEST_EDIT_NOTE) {
            // Note edits are handled whatever the result code; when an extra is missing, its
            // branch below is simply skipped.
            val note = data?.extras?.get("note") as String?
            val photoFilePath = data?.extras?.get("photo_file_path") as String?
            if (note != null) {
                // When no original evidence comes back, a new note of type 0 is created against
                // the gradable's first assessment; this throws if the gradable has no assessments.
                val originalEvidence = data?.extras?.get("original_note_evidence") as Evidence? ?:
                Evidence.newInstance(0,
                        gradable!!.assessments[0].id, student!!.id)

                originalEvidence.note = note

                saveEvidence(originalEvidence)
            }
            if (photoFilePath != null)
                uploadFileToAmazon(File(photoFilePath))
        }
    }

    //Save evidence asynchronously
    private fun saveEvidence(originalEvidence: Evidence) {
        // The save is asynchronous, and its callbacks update the student's list and then rebind
        // the view.
        APIClient.saveEvidence(originalEvidence, object : EvidenceCallback {

            override fun onFailure(e: IOException, call: Call) {
                Snackbar.make(rootView, "There was an error saving the note.",
                        Snackbar.LENGTH_LONG).show()
            }

            override fun onSuccess(evidence: Evidence) {
                // A returned id that differs from the sent one means the server created a new
                // record, which is appended; a matching id means an update, so the stored copy is
                // replaced in place, and nothing changes when indexOf gives -1.
                if (originalEvidence.id != evidence.id) {
                    student?.evidences?.add(evidence)
                } else {
                    val evidenceToReplaceId = student?.getEvidenceWithID(originalEvidence.id)
                    val replaceIndex: Int = student?.evidences?.indexOf(evidenceToReplaceId) ?: -1

                    if (replaceIndex != -1) student?.evidences?.set(replaceIndex, evidence)
                }

                // The rebind touches views, so it is posted to the UI thread; when the fragment is
                // detached, activity is null and nothing is refreshed.
                activity?.runOnUiThread {
                    bindEvidenceInfo(student!!, gradable!!)
                    recyclerViewAdapter.notifyDataSetChanged()
                }
            }

        })
    }


    /**
     * Queries the DATA column of the content Uri and returns the first row's value; a null cursor
     * or an empty result throws through the !! calls or the cursor read.
     */
    private fun getRealPathFromURI(contentUri: Uri): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = activity?.contentResolver?.query(contentUri, proj, null, null, null)
        val column_index = cursor?.getColumnIndexOrThrow(
                MediaStore.Images.Media.DATA)
        cursor?.moveToFirst()
        val path = cursor!!.getString(column_index!!)
        cursor.close()
        return path
    }

    private fun uploadFileToAmazon(file: File) {
        //1a. Decode the file into a Bitmap
        val bitmap = BitmapFactory.decodeFile(file.path)

        //1b. Get scale weight to rescale
        val aspectRatioMax = 400f
        // The scale factor fits the larger side into 400 px: a 4000 x 3000 photo gives min(0.1,
        // 0.133) = 0.1, so the thumbnail is 400 x 300.
        val aspectRatio = Math.min(aspectRatioMax / bitmap.width, aspectRatioMax / bitmap.height)

        //1c. Create scaled Bitmap
        val thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap,
                (bitmap.width * aspectRatio).toInt(),
                (bitmap.height * aspectRatio).toInt())

        //1d. Create a new file with the scaled bitmap
        val thumbFile = createTemporaryFile(true)
        // The thumbnail is written before credentials are requested, so it already exists when
        // both uploads start.
        writeBitmapToFile(thumbBitmap, thumbFile)

        // Temporary credentials are fetched for every upload; when they fail, only the listener
        // hears about it.
        EvidenceService.getAWSCredentials(object : EvidenceService.EvidenceCredentialsCompletion {

            override fun onCredentialsFailed(exception: Exception) {
                listener?.onEvidenceError()
            }

            override fun onCredentialsReceived(evidenceCredentials: EvidenceCredentials) {

                // 2. Upload File AWS
                Log.d(LOG_TAG, "Cert Checking Disabled: " + System.getProperty("com.amazonaws.sdk.disableCertChecking"))

                val sessionCredentials: BasicSessionCredentials = BasicSessionCredentials(
                        evidenceCredentials.accessKeyId,
                        evidenceCredentials.secretAccessKey,
                        evidenceCredentials.sessionToken)

                // Falls back to us-east-1 when the credentials carry no region.
                val s3Region = evidenceCredentials.region?.run {
                    Region.getRegion(this)
                } ?: Region.getRegion("us-east-1")

                // Create an S3 client
                val s3 = AmazonS3Client(sessionCredentials, s3Region)

                // When an endpoint is supplied, it overrides the region's default host.
                evidenceCredentials.endpoint?.run {
                    s3.setEndpoint(this)
                }

                // activity?.baseContext is null if the fragment has detached by the time the
                // credentials arrive.
                val transferUtility: TransferUtility = TransferUtility.builder()
                        .s3Client(s3)
                        .context(activity?.baseContext)
                        .build()

                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

                // Object keys are the student id plus a timestamp, and the thumbnail key shares
                // that stem with _thumbnail added, for example 42_<yyyyMMdd_HHmmss>.jpg and
                // 42_<yyyyMMdd_HHmmss>_thumbnail.jpg.
                val uploadedImagePath = "${student?.id}_$timeStamp.jpg"
                val thumbUrl = "${student?.id}_${timeStamp}_thumbnail.jpg"

                try {
                    val observer = transferUtility.upload(
                            evidenceCredentials.uploadBucket,  /* the bucket to upload to */
                            uploadedImagePath,  /* the key for the upload*/
                            file /* the file where the data to upload exists */
                    )

                    // Only the main image's transfer has a listener; its completion alone deletes
                    // both local files and creates the evidence record.
                    observer.setTransferListener(object : TransferListener {
                        override fun onStateChanged(id: Int, state: TransferState) {
                            if (state == TransferState.COMPLETED) {
                                listener?.onEvidenceUploadCompleted()
                                currentImageFile?.delete()
                                thumbFile.delete()
                                currentImageFile = null

                                // Type 1 marks a photo, and the record stores the S3 object keys
                                // as its url and thumbnailUrl.
                                val newEvidence = Evidence.newInstance(1,
                                        gradable!!.assessments[0].id, student!!.id).apply {
                                    url = uploadedImagePath
                                    thumbnailUrl = thumbUrl
                                    mimeType = "image/jpeg"
                                    archived = false
                                }

                                APIClient.saveEvidence(newEvidence,
                                        object : EvidenceCallback {

                                            override fun onFailure(e: IOException, call: Call) {
                                                Snackbar.make(rootView,
                                                        "There was an error uploading evidence",
                                                        Snackbar.LENGTH_LONG).show()
                                            }

                                            override fun onSuccess(evidence: Evidence) {
                                                // The server's copy is appended to the student's
                                                // list on the callback thread, and only the view
                                                // update is posted to the UI thread together with
                                                // the decoded bitmap and local path.
                                                student!!.evidences.add(evidence)

                                                activity?.runOnUiThread {
                                                    //Update evidence for recycler and speed dial
                                                    evidence.tempBitmap = bitmap
                                                    evidence.tempBitmapPath = file.path
                                                    uploadedBitmap = null
                                                    bindEvidenceInfo(student!!, gradable!!)
                                                    recyclerViewAdapter.notifyDataSetChanged()
                                                }
                                            }

                                        })
                            }
                            Log.d(LOG_TAG, "State changed: " + state)
                        }

                        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                            if (bytesTotal != 0L) {
                                // Sent as a percentage: 250 of 1000 bytes gives 25.0; a zero total
                                // is skipped so that no NaN or infinite value reaches the
                                // listener.
                                listener?.onEvidenceProgressChanged(bytesCurrent.toFloat() / bytesTotal * 100)
                            }
                            Log.v(LOG_TAG, "Progress changed: current:$bytesCurrent total:$bytesTotal")
                        }

                        override fun onError(id: Int, ex: Exception?) {
                            Log.v(LOG_TAG, "Error uploading: ${ex?.localizedMessage}")
                            listener?.onEvidenceError()
                        }
                    })

                    // Upload Thumb File
                    transferUtility.upload(
                            evidenceCredentials.uploadBucket,  /* the bucket to upload to */
                            thumbUrl,  /* the key for the upload*/
                            thumbFile /* the file where the data to upload exists */
                    )
                } catch (e: Exception) {
                    // An exception while starting either transfer reaches the listener only as a
                    // generic error.
                    listener?.onEvidenceError()
                }
            }
        })
    }

    fun handleUploadError() {
        Snackbar.make(rootView, "There was an error uploading the image",
                Snackbar.LENGTH_LONG).show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the listener interface; any other context makes
        // attaching throw.
        if (context is OnEvidenceFragmentUpdateListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so that late upload callbacks find a null listener and report nothing.
        listener = null
    }

    override fun onEvidenceRemoveClicked(evidence: Evidence) {
        // Removal marks the evidence archived and saves it rather than deleting it. The flag is
        // set on the shared object before the request, so it stays set locally even if the save
        // fails.
        showAlertForEvidence(evidence, "Remove " + (if (evidence.evidenceType == 0) "Note" else "Photo") + "?", "Remove", Runnable {
            evidence.archived = true

            APIClient.saveEvidence(evidence, object : EvidenceCallback {

                override fun onFailure(e: IOException, call: Call) {
                    Snackbar.make(rootView, "There was an error removing the evidence.",
                            Snackbar.LENGTH_LONG).show()
                }

                override fun onSuccess(evidence: Evidence) {
                    activity?.runOnUiThread {
                        bindEvidenceInfo(student!!, gradable!!)
                    }
                }
            })
        })
    }

    override fun onEvidenceReplaceClicked(evidence: Evidence) {
        // A note is replaced by opening the notes editor, and a photo by starting a new capture or
        // pick and archiving the old photo once that activity has been launched.
        showAlertForEvidence(evidence, "Replace " + (if (evidence.evidenceType == 0) "Note" else "Photo") + "?", "Replace", Runnable {
            if (evidence.evidenceType == 0) {
                openEvidenceDetails(1)
            } else if (evidence.evidenceType == 1) {
                addPhotoSelected(Runnable {
                    evidence.archived = true

                    APIClient.saveEvidence(evidence, object : EvidenceCallback {

                        override fun onFailure(e: IOException, call: Call) {
                            Snackbar.make(rootView, "There was an error replacing the evidence.",
                                    Snackbar.LENGTH_LONG).show()
                        }

                        override fun onSuccess(evidence: Evidence) {
                            activity?.runOnUiThread {
                                bindEvidenceInfo(student!!, gradable!!)
                            }
                        }
                    })
                })
            }
        })
    }

    override fun onEvidenceEditClicked(evidence: Evidence) {
        // Maps evidence type to tab: a note (type 0) opens tab 1, and any other type opens tab 0
        // for photos.
        if (evidence.evidenceType == 0) {
            openEvidenceDetails(1)
        } else {
            openEvidenceDetails(0)
        }
    }

    //If tabIndex is 0, then photo, if tabIndex is 1, then notes
    private fun openEvidenceDetails(tabIndex: Int) {
        val intent = Intent(context, EvidenceActivity::class.java)
        if (evidences != null) {
            // ArrayList is Serializable, which lets putExtra accept the list; with no evidence
            // loaded, no extras are sent at all, not even the tab index.
            intent.putExtra("evidence", ArrayList(evidences!!))
            intent.putExtra("tab_index", tabIndex)
        }
        // REQUEST_EDIT_NOTE sends the result back to the note branch of onActivityResult.
        startActivityForResult(intent, REQUEST_EDIT_NOTE)
    }

    private fun showAlertForEvidence(evidence: Evidence, title: String, positiveButtonString: String, runnable: Runnable) {
        Log.v(LOG_TAG, evidence.toString())
        // The runnable runs only from the positive button, after the dialog is dismissed; Cancel
        // and the back key both skip it.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("This action cannot be undone.")
        builder.setTitle(title)
        builder.setCancelable(true)
        builder.setPositiveButton(positiveButtonString
        ) { dialog, _ ->
            dialog.dismiss()
            runnable.run()
        }
        builder.setNegativeButton(
                "Cancel"
        ) { dialog, _ ->
            dialog.cancel()
        }
        // The styling below comes after show because the dialog's message, title and button views
        // are looked up only once it is showing.
        val alert = builder.create()
        alert.show()

        val messageView = alert.findViewById<TextView>(android.R.id.message)
        messageView.typeface = ResourcesCompat.getFont(App.applicationContext(), R.font.open_sans_regular)
        messageView.textSize = 16f
        messageView.setTextColor(Color.parseColor("#8a000000"))

        // The title view is found by its framework resource name; 0 means no such id, and then
        // title styling is skipped.
        val alertTitleId = resources.getIdentifier("alertTitle", "id", "android")
        if (alertTitleId > 0) {
            val alertTitle = alert.findViewById<TextView>(alertTitleId)
            alertTitle.typeface = ResourcesCompat.getFont(App.applicationContext(), R.font.open_sans_light)
            alertTitle.textSize = 20f
            alertTitle.setTextColor(Color.parseColor("#de000000"))
        }

        val btnTextColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(btnTextColor)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(btnTextColor)
    }
}
