/*
 * Supplies upload credentials for evidence, reusing a cached set while it is valid and otherwise
 * fetching a new set from the server's evidence_session endpoint. The cache lives in the companion
 * object, so every caller shares it, and only a response that passes hasValidCredentials replaces
 * it. On the cached path the callback runs synchronously on the caller's thread; on the network
 * path it runs from OkHttp's enqueue callback.
 */
package com.zalratia.teacher.helpers

import com.google.gson.GsonBuilder
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.APIManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class EvidenceService {

    interface EvidenceCredentialsCompletion {
        fun onCredentialsReceived(evidenceCredentials: EvidenceCredentials) {}
        fun onCredentialsFailed(exception: Exception) {}
    }

    companion object {
        private var evidenceCredentials = EvidenceCredentials("", "", "", null, "")

        fun getAWSCredentials(callback: EvidenceCredentialsCompletion) {
            if (evidenceCredentials.hasValidCredentials()) {
                callback.onCredentialsReceived(evidenceCredentials)
            }
            else {
                getAWSCredentialsFromMothership(callback)
            }
        }

        private fun getAWSCredentialsFromMothership(callback: EvidenceCredentialsCompletion) {
            val url = APIManager.baseURL() + "/evidence_session.json"
            val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

            val client = APIClient.client
            client.newCall(request).enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    callback.onCredentialsFailed(e)
                }

                override fun onResponse(call: Call, response: Response) {

                    // One shared error is reported for every failure other than a network one, so
                    // the caller cannot tell a bad status from an unparsable body.
                    val error = IOException("There was an unexpected response from the server.")

                    if (response.code() != 200) {
                        callback.onCredentialsFailed(error)
                        return
                    }

                    try {
                        // A missing body makes credsString null, so Gson returns null and the
                        // hasValidCredentials call throws; the catch below turns that into the
                        // same failure.
                        val credsString = response.body()?.string()
                        // Date fields in the JSON must follow this pattern, or parsing throws and
                        // ends in the catch.
                        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").create()
                        val newCredentials = gson.fromJson(credsString, EvidenceCredentials::class.java)

                        if (newCredentials.hasValidCredentials()) {
                            evidenceCredentials = newCredentials
                            callback.onCredentialsReceived(newCredentials)
                        }
                        else {
                            callback.onCredentialsFailed(error)
                        }
                    } catch (e: Exception) {
                        callback.onCredentialsFailed(error)
                    }
                }
            })
        }

    }
}
