/*
 * Test activity that keeps the picker intent instead of launching it, and throws on any request
 * code other than MdmUserImportFlow's.
 */
package ru.branono.quiclab

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class MdmImportTestActivity : Activity() {
    var picker: Intent? = null
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        check(requestCode == MdmUserImportFlow.REQUEST); picker = intent
    }
}
