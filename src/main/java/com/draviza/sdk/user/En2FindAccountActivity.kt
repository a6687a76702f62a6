/*
 * Offers the player a list of existing accounts found by the server plus a new-game entry, then
 * continues with a guest login. onCreate builds the dialog and starts the request. The request's
 * callback shows the dialog only when the server returns at least one account. An empty result, a
 * parse error or a failed request goes straight to dismissDialog. dataList is shared by reference
 * with the adapter, so the request callback mutates it in place and then notifies the adapter.
 */
package com.draviza.sdk.user

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.FindAccount
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.FindAccountRvAdapter
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

open class En2FindAccountActivity: BaseActivity() {

    var alertDialog: AlertDialog? = null
    val dataList = mutableListOf<FindAccount>()
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter is built during construction, so dataList must be declared above it to be
     * initialized first.
     */
    val adapter = FindAccountRvAdapter(this, dataList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findAccount()
    }

    // Continues with a guest login and always closes this activity
    fun dismissDialog(){
        try {
            alertDialog?.dismiss()
            // The login callback is empty. Any exception from dismissing or logging in is
            // swallowed, and the finally block still finishes the activity.
            GuestV3Login(this).doLogin{}
        } catch (e: Exception) {
        }finally {
            finish()
        }
    }

    private fun findAccount(){

        val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
        builder.setCancelable(false)

        val inflater = LayoutInflater.from(this)
        val layoutView = inflater.inflate(R.layout.bbg_layout_dialog_find_account, null)
        layoutView.findViewById<ImageView>(R.id.bbg_layout_title_img_close).visibility = View.GONE
        layoutView.findViewById<TextView>(R.id.bbg_layout_title_text).apply {
            text = getString(R.string.bbg_text_dialog_find_account_retrieve_progress)
            setPadding(0,4,0,4)
        }
        layoutView.findViewById<TextView>(R.id.bbg_layout_dialog_text).text = getString(R.string.bbg_text_dialog_find_account_already_exist)

        recyclerView = layoutView.findViewById(R.id.bbg_layout_dialog_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The request starts here, before the dialog is created below; its success callback is
        // what calls show on alertDialog.
        findAccountData()

        val confirm = layoutView.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm)
        // Tapping confirm does nothing until the adapter reports a selection.
        confirm.setOnClickListener {
            val selected = adapter.getSelected()
            if (selected!=null) {
                try {
                    // The new-game entry is recognised by comparing its roleName with the
                    // localized string. Choosing it saves nothing, so the stored user is left as
                    // it was before the guest login.
                    if (selected.roleName != getString(R.string.bbg_text_dialog_find_account_new_game)) {
                        val user = CurrentLoginUser()
                        user.account = selected.authId
                        user.userId = selected.userId
                        user.userUid = selected.userUid
                        SharePrefUtil.saveObject(this, "sp_current_login_user", user)
                    }
                    dismissDialog()
                } catch (e: Exception) {
                }
            }
        }
        // The callback only changes the confirm button's background; it does not decide whether a
        // tap is acted on.
        adapter.setSelectCallBack {
            confirm.setBackgroundResource(R.drawable.bbg_layout_dialog_btn_bg)
        }

        builder.setView(layoutView)
        alertDialog = builder.create()
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        alertDialog?.setOnShowListener {
            try {
                alertDialog?.window?.attributes?.let { layoutParams ->
                    layoutParams.gravity = Gravity.CENTER
                    // The width is set to the decor view's current height, so a height of 600 px
                    // gives a width of 600 px. Any exception here is caught below, and the dialog
                    // keeps its default size.
                    layoutParams.width = alertDialog?.window?.decorView?.height!!
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                    alertDialog?.window?.attributes = layoutParams
                }
            } catch (e:Exception){
            }
        }
    }

    private fun findAccountData(){

        // Entry for starting a new game, kept at the end of the list
        val value = FindAccount()
        value.roleName = getString(R.string.bbg_text_dialog_find_account_new_game)
        dataList.add(value)

        CommonApiManager.retrofit(V3ApiManager) {
            setApi(V3ApiManager.service.v3findAccount())
            onSuccess {
                try {
                    val array = Gson().fromJson(it.data.getAsJsonArray("array"),
                        Array<FindAccount>::class.java).toMutableList()
                    // Server accounts are inserted at index 0, ahead of the new-game entry. For
                    // example, accounts A and B give the list [A, B, new game].
                    dataList.addAll(0,array)
                    adapter.notifyDataSetChanged()

                    // The array's size is tested rather than dataList's, because dataList always
                    // holds the new-game entry and so is never empty.
                    if (array.size>0){
                        alertDialog?.show()
                    }else{
                        dismissDialog()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    dismissDialog()
                }
            }
            // The failure code and message are ignored; any failure simply continues as a guest
            // login.
            onFailed{ code: Int, message: String ->
                dismissDialog()
            }
        }
    }

    override fun onDestroy() {
        try {
            // Dismissing here keeps the dialog window from outliving the activity; any error while
            // doing so is ignored.
            alertDialog?.dismiss()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

}
