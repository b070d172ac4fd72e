// Stand-in for Google Play services' consent screen, which an AuthorizationResult's resolution
// opens: it lists the requested scopes; Allow records the grant and returns RESULT_OK with the new
// token and the granted scopes, Cancel (or Back) returns RESULT_CANCELED.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class ConsentActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val scopes = intent.getStringArrayListExtra(EXTRA_SCOPES).orEmpty()
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(TextView(context).apply { text = "Allow this app to use:\n" + scopes.joinToString("\n") })
      addView(button(android.R.id.button1, "Allow") {
        val token = Grants.grant(this@ConsentActivity, scopes)
        setResult(RESULT_OK, Intent().putExtra(EXTRA_TOKEN, token).putStringArrayListExtra(EXTRA_SCOPES, ArrayList(Grants.granted(this@ConsentActivity))))
      })
      addView(button(android.R.id.button2, "Cancel") { setResult(RESULT_CANCELED) })
    })
  }

  private fun button(id: Int, label: String, answer: () -> Unit) = Button(this).apply {
    this.id = id
    text = label
    setOnClickListener { answer(); finish() }
  }

  internal companion object {
    const val EXTRA_TOKEN = "token"
    const val EXTRA_SCOPES = "scopes"

    fun resolution(context: Context, scopes: List<String>): PendingIntent = PendingIntent.getActivity(
      context, 0, Intent(context, ConsentActivity::class.java).putStringArrayListExtra(EXTRA_SCOPES, ArrayList(scopes)),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }
}
