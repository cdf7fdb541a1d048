package com.zalratia.teacher.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A successful bubble-sheet scan, parsed by Gson from the scanner page's scanComplete JSON:
 * {"obdera_id": <student custom id>, "answers": ["A", "", "BC", ...]}, one answer per question in
 * scan order (more than one letter = more than one mark). Written in Java so Kotlin callers can use
 * both answersString and getAnswersString().
 */
public class ObdeRaResult implements Parcelable {

    // The scanned student custom id
    @SerializedName(value = "obdera_id", alternate = {"id"}) private Long id;
    /**
     * Starts empty, so a result whose JSON has no answers key still has a list.
     */
    @SerializedName("answers") private ArrayList<String> answers = new ArrayList<>();

    public ObdeRaResult() {
    }

    protected ObdeRaResult(Parcel in) {
        String idString = in.readString();
        // The id travels as text so that null survives; null text reads back as a null id.
        id = idString == null ? null : Long.valueOf(idString);
        // Gives null when writeStringList wrote null.
        answers = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id == null ? null : id.toString());
        dest.writeStringList(answers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ArrayList<String> getAnswers() {
        return answers;
    }

    /**
     * The answers as the JSON array that save_answers takes, e.g. ["A","","BC"]. Built on every
     * call, so answers edited during validation are sent.
     */
    public String getAnswersString() {
        return new Gson().toJson(answers);
    }

    /**
     * Typed as ResultCreator rather than Parcelable.Creator so callers can reach emptyResult
     * through CREATOR.
     */
    public static final ResultCreator CREATOR = new ResultCreator();

    public static class ResultCreator implements Parcelable.Creator<ObdeRaResult> {
        @Override
        public ObdeRaResult createFromParcel(Parcel in) {
            return new ObdeRaResult(in);
        }

        @Override
        public ObdeRaResult[] newArray(int size) {
            return new ObdeRaResult[size];
        }

        /**
         * A result with size blank answers and no student id, for the teacher to fill in.
         */
        public ObdeRaResult emptyResult(int size) {
            ObdeRaResult result = new ObdeRaResult();
            // emptyResult(3) gives ["", "", ""]. The nCopies list can't be changed, so it is
            // copied into an ArrayList that validation can edit.
            result.answers = new ArrayList<>(Collections.nCopies(size, ""));
            return result;
        }
    }
}
