/*
 * Customer service: lists the player's questions from the SDK server for the role in the sdk_params
 * extra, and sends a new question. The list reloads whenever the screen comes to the front, and
 * after a question is sent or deleted.
 */
package com.draviza.sdk.faq

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.area.en.R
import com.draviza.sdk.faq.ui.FaqListRvAdapter
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The adapter shares the questions list, so the list is cleared and refilled in place and then the
 * adapter is notified.
 */
class FaqActivity : AppCompatActivity() {
    private val questions = ArrayList<JsonElement>()
    private lateinit var listAdapter: FaqListRvAdapter
    /**
     * Stays empty when the sdk_params extra is missing or is not a Map, and then param gives null
     * for every key.
     */
    private var params: Map<*, *> = emptyMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_faq)
        params = intent.getSerializableExtra("sdk_params") as? Map<*, *> ?: params
        listAdapter = FaqListRvAdapter(this, questions)
        val list = findViewById<RecyclerView>(R.id.faq_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = listAdapter
        findViewById<View>(R.id.faq_back).setOnClickListener { finish() }
        val input = findViewById<EditText>(R.id.faq_input)
        findViewById<View>(R.id.faq_send).setOnClickListener {
            val content = input.text.toString().trim()
            // Input that is empty after trimming is not sent.
            if (content.isNotEmpty()) ask(content, input)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here covers the first display and every return to this screen, for example
        // from a question's chat.
        loadQuestions()
    }

    private fun param(key: String): String? = params[key] as String?

    fun loadQuestions() {
        CommonApiManager.retrofit(FaqApiManager) {
            // The role_id comes from the params and is null when the extra lacks it.
            setApi(FaqApiManager.service.questions(param("role_id")))
            onSuccess {
                questions.clear()
                // Replaces the whole list; an answer without an "array" member leaves it empty,
                // because data is then an empty object.
                it.data.getAsJsonArray("array")?.let { array -> questions.addAll(array) }
                listAdapter.notifyDataSetChanged()
            }
            // On failure the old list stays and a toast shows the message with its code.
            onFailed { code, msg -> toast("$msg ($code)") }
        }
    }

    private fun ask(content: String, input: EditText) {
        val body = JsonObject()
        // Gson writes a missing parameter as a JSON null in the body.
        body.addProperty("roleId", param("role_id"))
        body.addProperty("roleName", param("role_name"))
        body.addProperty("zoneId", param("zone_id"))
        body.addProperty("zoneName", param("zone_name"))
        body.addProperty("content", content)
        CommonApiManager.retrofit(FaqApiManager) {
            setApi(FaqApiManager.service.ask(body))
            onSuccess {
                // The input is cleared only on success, so text that failed to send stays for
                // another try.
                input.setText("")
                // The new question appears through the reload and is not added locally.
                loadQuestions()
            }
            onFailed { code, msg -> toast("$msg ($code)") }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
