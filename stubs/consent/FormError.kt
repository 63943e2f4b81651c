// Stand-in for Google User Messaging Platform consent (not served here): an error from the consent form.
package consent

class FormError(val errorCode: Int, val message: String)
