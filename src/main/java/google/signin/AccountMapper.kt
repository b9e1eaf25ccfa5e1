/*
 * Copies the email, display name and photo URL of a Google sign-in account into a GoogleAccount,
 * replacing each null with an empty string.
 */
package google.signin

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

fun GoogleSignInAccount.toGGAccount(): GoogleAccount {
    val ggAccount = GoogleAccount()
    ggAccount.email = this.email ?: ""
    ggAccount.displayName = this.displayName ?: ""
    ggAccount.photoUrl = this.photoUrl?.toString() ?: ""
    return ggAccount
}
