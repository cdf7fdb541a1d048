/*
 * Shows one objective full-screen, using a name, an HTML description and a color taken from the
 * launching Intent. onCreate reads those extras, binds the views and passes the values to
 * fillViewWithObjective. fillViewWithObjective sets the title, paints the color strip and loads
 * the description into the WebView. getObjectiveHtmlString wraps the description in a complete
 * styled HTML page. The three lateinit view fields must be assigned in onCreate before
 * fillViewWithObjective runs, or reading them throws.
 */
package com.zalratia.teacher.objective_description

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zalratia.teacher.R

class ObjectiveDescriptionActivity : AppCompatActivity() {

    /**
     * Assigned by findViewById in onCreate; reading these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var colorView: View
    lateinit var objectiveTitleTextView: TextView
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_objective_description)
        // A missing extra becomes an empty string rather than null, so a missing description
        // yields a page with an empty body.
        val objectiveName: String = intent.getStringExtra("objective_name") ?:""
        val objectiveDescription: String = intent.getStringExtra("objective_description") ?: ""
        // When the caller passes no color, the strip falls back to the licorice color resource.
        val color: Int = intent.getIntExtra("objective_color", getColor(R.color.licorice))


        val closeButton = findViewById<ImageButton>(R.id.close_button)
        // Closes only this activity; no result is returned to the caller.
        closeButton.setOnClickListener {
            finish()
        }

        colorView = findViewById(R.id.color_view)
        webView = findViewById(R.id.object_detail_web_view)
        objectiveTitleTextView = findViewById(R.id.objective_title_text_view)

        // Must stay after the three findViewById assignments above, because it reads all three
        // lateinit fields.
        fillViewWithObjective(objectiveName, objectiveDescription, color)

    }

    /**
     * Each call replaces the title, color and page content, so it can be called again to show a
     * different objective.
     */
    fun fillViewWithObjective(objectiveName: String, objectiveDescription: String, color:Int) {

        objectiveTitleTextView.setText(objectiveName)
        colorView.setBackgroundColor(color)
        // The asset-folder base URL makes the relative Standards.css link resolve to the app's
        // assets, and the same string is passed as the history URL.
        webView.loadDataWithBaseURL("file:///android_asset/", getObjectiveHtmlString(objectiveDescription), "text/html", "utf-8", "file:///android_asset/");
    }

    /**
     * The description is inserted as-is into the body, so it is treated as an HTML fragment and
     * its tags are rendered. For example, "<p>Add fractions</p>" becomes a 14px OpenSans
     * paragraph. The inline style block comes after the stylesheet link, so its rules override
     * stylesheet rules of equal specificity.
     */
    fun getObjectiveHtmlString(objectiveDescription: String): String {
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width">
                <link rel="stylesheet" href="Standards.css" type="text/css" />
                
                <style>
                    body {
                    margin: 0px;
                    color: #555555;
                    background-color: white;
                    font-size: 0.8em;
                    font-family: OpenSans-Light;
                    }
                    
                    #details {
                        padding-left: 20px;
                        padding-right: 20px;
                    }
                    
                    h1 {
                        font-weight: normal;
                        font-size: 16px;
                        margin-bottom: 18px;
                        font-family: OpenSans;
                    }
                    
                    h2 {
                        font-weight: normal;
                        font-size: 12px;
                        line-height: 18px;
                        font-family: OpenSans-Italic;
                        padding-top: 10px;
                        padding-bottom: 10px;
                        margin-bottom: 10px;
                        color: rgba(85, 85, 85, 0.75);
                        border-bottom: 1px solid #DEDEDE;
                        border-top: 1px solid #DEDEDE;
                    }
                    
                    p {
                        font-family: OpenSans;
                        color: #555555;
                        margin-bottom: 10px;
                        font-size: 14px;
                    }
                    
                    strong {
                        font-weight: bold;
                    }
                    
                    em {
                        font-style: normal;
                    }
                    
                    h3, h4 {
                        font-weight: bold;
                    }
                    
                    a {
                        font-weight: bold;
                        color: #7BAE32;
                        text-decoration: none;
                    }
                    
                    ol {
                        margin-left: 20px;
                        margin-bottom: 10px;
                        padding-left: 15px;
                    }
                    
                    ol li {
                        list-style: lower-alpha;
                    }
                    
                    table {
                        text-align: center;
                        border-collapse: collapse;
                        margin-bottom: 10px;
                    }
                    
                    table th {
                        background-color: #EEE;
                        border: 1px solid #999;
                        padding: 1px 5px;
                        font-weight: bold;
                        font-size: 80%;
                    }
                    
                    table td {
                        border: 1px solid #999;
                        font-size: 80%;
                    }
                </style>
            </head>
            <body>
                $objectiveDescription
            </body>
            </html>
            """
    }


}
