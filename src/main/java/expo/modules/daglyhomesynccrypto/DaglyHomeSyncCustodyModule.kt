/*
 * Bridges JavaScript calls to native key-custody and field-encryption routines through an Expo
 * module. Each async function takes its single string argument, builds a helper from the
 * application context, and returns that helper's result. Custody functions (capabilities,
 * wrapping, signing, operation encryption) go to CustodyOperations, while field and file sealing
 * go to FieldCipher.
 */
package expo.modules.daglyhomesynccrypto

import ble.session.CustodyOperations
import ble.session.FieldCipher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DaglyHomeSyncCustodyModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DaglyHomeSyncCustody")

    // Takes no arguments, unlike the other functions, which each take exactly one string.
    AsyncFunction("getCapabilitiesAsync") {
      getCustody().getContract()
    }

    AsyncFunction("wrapCekAsync") { wrappingUid: String ->
      getCustody().wrapCek(wrappingUid)
    }

    AsyncFunction("unwrapCekAsync") { value: String ->
      getCustody().unwrapCek(value)
    }

    AsyncFunction("signOperationAsync") { callJson: String ->
      getCustody().signOperation(callJson)
    }

    AsyncFunction("encryptOperationAsync") { plaintext: String ->
      getCustody().encrypt(plaintext)
    }

    AsyncFunction("openOperationAsync") { value: String ->
      getCustody().open(value)
    }

    AsyncFunction("signDeliveryAsync") { callJson: String ->
      getCustody().signDelivery(callJson)
    }

    AsyncFunction("sealFieldAsync") { plaintext: String ->
      getCrypto().encrypt(plaintext)
    }

    AsyncFunction("openFieldAsync") { value: String ->
      getCrypto().decrypt(value)
    }

    AsyncFunction("sealFileAtUriAsync") { uri: String ->
      getCrypto().encryptFile(uri)
    }

    AsyncFunction("unsealFileToBase64Async") { uri: String ->
      getCrypto().decryptFile(uri)
    }
  }

  /**
   * A new FieldCipher is built on every call, so this module keeps no cipher state between calls.
   */
  private fun getCrypto(): FieldCipher = run {
    // With no React context, the IllegalStateException makes the JavaScript call fail instead of
    // running without a context.
    val context =
      appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Field crypto application context is unavailable")
    FieldCipher(context)
  }

  /**
   * Mirrors getCrypto, with its own error message so a failure shows which helper could not be
   * built.
   */
  private fun getCustody(): CustodyOperations = run {
    val context =
      appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Home Sync custody application context is unavailable")
    CustodyOperations(context)
  }
}
