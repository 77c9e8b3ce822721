// Stand-in for Google sign-in (GoogleSignIn, GoogleSignInClient, GoogleSignInOptions,
// GoogleSignInAccount): the real client needs Play services. Signing in means starting
// signInIntent for a result; the app goes on when RESULT_OK comes back, and the last signed-in
// account is always a local one. Only the members this app calls.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope

/** The local account that the Drive stand-in works for. */
class GoogleSignInAccount internal constructor()

class GoogleSignInOptions private constructor(internal val scopes: Set<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)

        fun requestScopes(scope: Scope): Builder {
            scopes.add(scope)
            return this
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(scopes)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(emptySet())
    }
}

class GoogleSignInClient internal constructor(private val activity: Activity) {
    /** Start it for a result; RESULT_OK means signed in. */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.api.signin.SIGN_IN").setPackage(activity.packageName)
}

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(activity)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = GoogleSignInAccount()
}
