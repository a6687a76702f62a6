/*
 * One customer-service question (the "question" extra, its JSON) with its messages and replies;
 * the player adds a message, and the question the server sends back is shown.
 */
package com.draviza.sdk.faq

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.area.en.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The question JSON is the screen's only state; showQuestion redraws the whole screen from it, and
 * chat replaces it.
 */
class FaqChatActivity : AppCompatActivity() {
    private lateinit var question: JsonObject
    private val rows = ArrayList<Map<String, String>>()
    private lateinit var rowAdapter: SimpleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_faq_chat)
        // A missing extra parses as an empty object, so the screen shows empty text and no
        // messages.
        question = JsonParser.parseString(intent.getStringExtra("question") ?: "{}").asJsonObject
        // Each row map's "t1" fills text1 (the message) and "t2" fills text2 (sender and time) of
        // the two-line item.
        rowAdapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
            arrayOf("t1", "t2"), intArrayOf(android.R.id.text1, android.R.id.text2))
        findViewById<ListView>(R.id.faq_chat_list).adapter = rowAdapter
        findViewById<View>(R.id.faq_chat_back).setOnClickListener { finish() }
        val input = findViewById<EditText>(R.id.faq_chat_input)
        findViewById<View>(R.id.faq_chat_send).setOnClickListener {
            val content = input.text.toString().trim()
            if (content.isNotEmpty()) chat(content, input)
        }
        showQuestion()
    }

    /**
     * Gives "" when the key is missing or JSON null, so the views never show "null".
     */
    private fun text(o: JsonObject, key: String): String = o.get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun showQuestion() {
        findViewById<TextView>(R.id.faq_chat_content).text = text(question, "content")
        // "REPLYED" shows replied and "FINISHED" shows closed; any other status, an empty one
        // included, shows no reply.
        val status = when (text(question, "status")) {
            "REPLYED" -> R.string.bbg_text_replied_status
            "FINISHED" -> R.string.bbg_text_feedback_closed_status
            else -> R.string.bbg_text_no_reply_status
        }
        findViewById<TextView>(R.id.faq_chat_status).text = getString(status) + "  " + text(question, "createdTime")
        // Rows are rebuilt from scratch, so redrawing after a reply does not repeat earlier
        // messages.
        rows.clear()
        question.getAsJsonArray("messages")?.forEach {
            val m = it.asJsonObject
            // Any sender other than "service" is shown as the player.
            val from = getString(if (text(m, "from") == "service") R.string.bbg_text_faq_from_service else R.string.bbg_text_faq_from_player)
            rows.add(mapOf("t1" to text(m, "content"), "t2" to from + "  " + text(m, "createdTime")))
        }
        rowAdapter.notifyDataSetChanged()
    }

    private fun chat(content: String, input: EditText) {
        val body = JsonObject()
        body.addProperty("content", content)
        CommonApiManager.retrofit(FaqApiManager) {
            // Posts to the question's "_id" member as the question was last received.
            setApi(FaqApiManager.service.chat(text(question, "_id"), body))
            onSuccess {
                input.setText("")
                // The server's answer replaces the whole question, so the new message and any
                // replies come from it and are not added locally.
                question = it.data
                showQuestion()
            }
            // On failure the input keeps its text and the question stays as it was.
            onFailed { code, msg -> Toast.makeText(this@FaqChatActivity, "$msg ($code)", Toast.LENGTH_SHORT).show() }
        }
    }
}
