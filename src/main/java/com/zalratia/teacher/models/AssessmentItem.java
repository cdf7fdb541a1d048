package com.zalratia.teacher.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.zalratia.teacher.utilities.String_RubyKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * One question of an assessment, filled by Gson from assessment_items. Written in Java so Kotlin
 * callers can use both the property form (item.sequence) and the getter form (item.getSequence()).
 *
 * "options" is an object (or the text of one, JSON or Ruby hash) in the TEIOptions shape; its
 * "format" picks QTIOptions ("xml"), LearnosityOptions ("js") or plain TEIOptions, and its
 * "options" list holds the answer choices. A bare array of choices is accepted too. "item_type" is
 * an AssessmentItemType name, matched ignoring case and underscores (e.g. "multiple_choice").
 */
public class AssessmentItem implements Parcelable {

    /**
     * The options decoder is lenient. Extra keys, unquoted text, and nulls or unknown values in
     * fields that have defaults still decode.
     */
    private static final Json OPTIONS_JSON = JsonKt.Json(Json.Default, builder -> {
        builder.setIgnoreUnknownKeys(true);
        builder.setLenient(true);
        builder.setCoerceInputValues(true);
        return Unit.INSTANCE;
    });

    /**
     * Starts empty for items built in code. equals uses Objects.equals, so a null id read from
     * JSON or a parcel still compares.
     */
    @SerializedName("id") private String id = "";
    @SerializedName("updated_at") private Date updatedAt;
    @SerializedName("points") private int points;
    @SerializedName("answer") private String answer;
    @SerializedName("seq") private int sequence;
    @SerializedName("objective_id") private Long objectiveId;
    @SerializedName("options") private JsonElement options;
    @SerializedName("item_type") private String itemTypeName;
    @SerializedName("answer_changes_disabled") private boolean answerChangesDisabled;
    @SerializedName("item") private ItemWrapper item;

    // Back-link set by Gradable; not parcelled, since the assessment holds this item
    private transient Assessment assessment;

    // Decoded from options on first use
    private transient boolean optionsDecoded;
    private transient TEIOptions teiOptions;
    private transient List<String> itemOptions;

    public AssessmentItem() {
    }

    protected AssessmentItem(Parcel in) {
        id = in.readString();
        // -1 marks a null date, matching writeToParcel.
        long updated = in.readLong();
        updatedAt = updated == -1 ? null : new Date(updated);
        points = in.readInt();
        answer = in.readString();
        sequence = in.readInt();
        // readValue pairs with writeValue, so a null objective id comes back as null.
        objectiveId = (Long) in.readValue(Long.class.getClassLoader());
        String optionsText = in.readString();
        // Options travel as JSON text and are parsed again. The decoded caches aren't parcelled
        // and are rebuilt on first use.
        options = optionsText == null ? null : JsonParser.parseString(optionsText);
        itemTypeName = in.readString();
        answerChangesDisabled = in.readInt() == 1;
        // -1 no item, 0 an item without question, 1 a question, 2 an ObdeRa-compatible question
        int itemState = in.readInt();
        // Only the presence of the item and question and the obdera flag survive a parcel; the
        // rest of the question isn't carried.
        if (itemState >= 0) {
            item = new ItemWrapper();
            if (itemState > 0) {
                item.question = new Question();
                item.question.obdera = itemState == 2;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in exactly the order the Parcel constructor reads them.
        dest.writeString(id);
        dest.writeLong(updatedAt == null ? -1 : updatedAt.getTime());
        dest.writeInt(points);
        dest.writeString(answer);
        dest.writeInt(sequence);
        dest.writeValue(objectiveId);
        dest.writeString(options == null ? null : options.toString());
        dest.writeString(itemTypeName);
        dest.writeInt(answerChangesDisabled ? 1 : 0);
        // Encodes the item state, e.g. an item with an ObdeRa question writes 2 and one with no
        // question writes 0.
        int itemState = item == null ? -1 : item.question == null ? 0 : item.question.obdera ? 2 : 1;
        dest.writeInt(itemState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AssessmentItem> CREATOR = new Creator<AssessmentItem>() {
        @Override
        public AssessmentItem createFromParcel(Parcel in) {
            return new AssessmentItem(in);
        }

        @Override
        public AssessmentItem[] newArray(int size) {
            return new AssessmentItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public int getPoints() {
        return points;
    }

    /**
     * The answer key, e.g. "A", "AB" for a double bubble or "T".
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * The key split into choices; null when the item has no key.
     */
    public List<String> getAnswers() {
        return answer == null ? null : choicesIn(answer);
    }

    public int getSequence() {
        return sequence;
    }

    public Long getObjectiveId() {
        return objectiveId;
    }

    public boolean getAnswerChangesDisabled() {
        return answerChangesDisabled;
    }

    public ItemWrapper getItem() {
        return item;
    }

    public Assessment getAssessment() {
        return assessment;
    }

    public void setAssessment(Assessment assessment) {
        this.assessment = assessment;
    }

    public AssessmentItemType getItemType() {
        if (itemTypeName != null) {
            // "multiple_choice" and "Multiple Choice" both become "multiplechoice", which is
            // compared with the constant names ignoring case.
            String name = itemTypeName.replace("_", "").replace(" ", "");
            for (AssessmentItemType type : AssessmentItemType.values()) {
                if (type.name().equalsIgnoreCase(name)) return type;
            }
        }
        // Without a known type name, the options format still tells the TEI kinds apart
        TEIOptions teiOptions = getTeiOptions();
        if (teiOptions != null && teiOptions.isQTI()) return AssessmentItemType.TEIQTI;
        if (teiOptions != null && teiOptions.isLearnosity()) return AssessmentItemType.Learnosity;
        return AssessmentItemType.Other;
    }

    public TEIOptions getTeiOptions() {
        decodeOptions();
        return teiOptions;
    }

    /**
     * The choices drawn as bubbles, e.g. A, B, C, D or T, F.
     */
    public List<String> getItemOptions() {
        decodeOptions();
        return itemOptions;
    }

    /**
     * Splits an answer into this item's choices: a whole choice stays one ("10" on a rubric),
     * True/False become T/F, anything else is one choice per character ("AB" gives A and B).
     */
    public List<String> choicesIn(String text) {
        List<String> choices = new ArrayList<>();
        // A null or empty answer gives an empty list, never null.
        if (text == null || text.isEmpty()) return choices;
        List<String> itemOptions = getItemOptions();
        // A whole option is matched first so a multi-character choice like "10" isn't split into
        // "1" and "0".
        if (itemOptions.contains(text)) {
            choices.add(text);
        } else if (text.equalsIgnoreCase("True") || text.equalsIgnoreCase("False")) {
            // "false" becomes "F" and "TRUE" becomes "T", to match T/F options.
            choices.add(text.substring(0, 1).toUpperCase());
        } else {
            // One choice per character, so "AB" on a double bubble gives A and B.
            for (char choice : text.toCharArray()) choices.add(String.valueOf(choice));
        }
        return choices;
    }

    private void decodeOptions() {
        if (optionsDecoded) return;
        // Set before decoding so unreadable options aren't retried on every call. itemOptions is
        // never null after this point.
        optionsDecoded = true;
        itemOptions = new ArrayList<>();
        if (options == null || options.isJsonNull()) return;
        kotlinx.serialization.json.JsonElement parsed;
        try {
            if (options.isJsonPrimitive()) {
                // Text of an object: JSON, or else a Ruby hash (=> and nil)
                String text = options.getAsString();
                try {
                    parsed = OPTIONS_JSON.parseToJsonElement(text);
                } catch (RuntimeException e) {
                    // Only text that fails even lenient JSON parsing is rewritten from Ruby hash
                    // syntax. If that fails too, the outer catch applies.
                    parsed = OPTIONS_JSON.parseToJsonElement(String_RubyKt.rubyToJson(text));
                }
            } else {
                // Gson's tree is turned into text and reparsed because the decoders take kotlinx
                // elements.
                parsed = OPTIONS_JSON.parseToJsonElement(options.toString());
            }
            if (parsed instanceof JsonArray) {
                for (kotlinx.serialization.json.JsonElement choice : (JsonArray) parsed) {
                    // Only primitive entries count; nested objects or arrays in a bare list are
                    // skipped.
                    if (choice instanceof JsonPrimitive) itemOptions.add(((JsonPrimitive) choice).getContent());
                }
                return;
            }
            if (!(parsed instanceof JsonObject)) return;
            kotlinx.serialization.json.JsonElement format = ((JsonObject) parsed).get("format");
            // A missing or non-text format is treated as plain TEIOptions.
            String formatName = format instanceof JsonPrimitive ? ((JsonPrimitive) format).getContent() : "";
            if (formatName.equals("xml")) {
                teiOptions = OPTIONS_JSON.decodeFromJsonElement(QTIOptions.Companion.serializer(), parsed);
            } else if (formatName.equals("js")) {
                teiOptions = OPTIONS_JSON.decodeFromJsonElement(LearnosityOptions.Companion.serializer(), parsed);
            } else {
                teiOptions = OPTIONS_JSON.decodeFromJsonElement(TEIOptions.Companion.serializer(), parsed);
            }
            // Reached only after decoding succeeds, so a failed decode leaves no choices.
            itemOptions.addAll(teiOptions.getOptions());
        } catch (RuntimeException e) {
            // Options that cannot be read leave the item without TEI options or choices
            teiOptions = null;
        }
    }

    /**
     * Items are the same when their ids are, so an item found again in a reloaded gradable matches.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AssessmentItem)) return false;
        return Objects.equals(id, ((AssessmentItem) other).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, consistent with equals, so reloaded items land in the same hash
        // slots.
        return Objects.hashCode(id);
    }

    /**
     * The "item" object of an assessment item: the bank question behind it.
     */
    public static class ItemWrapper {
        @SerializedName("question") private Question question;

        public Question getQuestion() {
            return question;
        }
    }

    public static class Question {
        @SerializedName("obdera") private boolean obdera;

        public boolean isObderaCompatible() {
            return obdera;
        }
    }
}
