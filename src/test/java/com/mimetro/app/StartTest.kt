/*
 * Covers the start screens: the welcome text, a refused sign-in, going back and a successful
 * sign-in with sign-out. It also checks the registration form's enabling rules and the server's
 * refusal of a student without a grade. A last test shows that an unpaid student lands on the
 * paid-package gate. Accounts are created straight on StubServer.
 */
package com.mimetro.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun server() = StubServer.start()

    @Test fun welcomeLeadsToSignInAndRefusesAWrongPassword() {
        val email = StubServer.email("veli")
        StubServer.account("veli", email)
        rule.onNodeWithText("Merakını derse dönüştür.").assertExists()
        // The account exists, but this password differs from the one it was registered with.
        rule.signIn("veli", email, "yanlis-sifre")
        rule.waitForText("E-posta veya şifre hatalı.")
        // After the error the screen stays on the parent sign-in form.
        rule.onNodeWithText("Veli girişi").assertExists()
        // signIn starts from the role choice, so the test goes back before trying again.
        rule.onNodeWithText("← Geri").performClick()
        rule.signIn("veli", email, "gizli-sifre")
        rule.waitForText("Test Veli")
        // The sign-out row is further down the dashboard and has to be scrolled to.
        rule.show("Çıkış yap")
        rule.onNodeWithText("Çıkış yap").performClick()
        rule.onNodeWithText("Merakını derse dönüştür.").assertExists()
    }

    @Test fun registrationKeepsAnInvalidFormDisabledThenCreatesTheAccount() {
        rule.onNodeWithText("Öğrenci").performClick()
        rule.onNodeWithText("Hesabın yok mu? Kayıt ol").performScrollTo().performClick()
        rule.onNodeWithText("Öğrenci hesabı oluştur").assertExists()
        rule.onNodeWithText("Ad soyad").performTextInput("Ada Yıldız")
        // The e-mail has no "@" yet, so the form stays disabled.
        rule.onNodeWithText("E-posta").performTextInput("ada-at-example")
        rule.onNodeWithText("Şifre").performTextInput("1234567")
        rule.onNodeWithText("Hesap oluştur").assertIsNotEnabled()
        rule.onNodeWithText("E-posta").performTextInput("@example.com")
        rule.onNodeWithText("Hesap oluştur").assertIsNotEnabled()
        // The eighth password character is the change that enables the button.
        rule.onNodeWithText("Şifre").performTextInput("8")
        rule.onNodeWithText("Hesap oluştur").assertIsEnabled()
        // Without a grade the server refuses a student; the form shows its message.
        rule.onNodeWithText("Hesap oluştur").performScrollTo().performClick()
        rule.waitForText("Sınıfını seç.")
        rule.onNodeWithText("Seç").performScrollTo().performClick()
        // Picks a grade from the dropdown opened by "Seç".
        rule.onNodeWithText("5. sınıf").performClick()
        rule.onNodeWithText("Şifre").performTextInput("12345678")
        rule.onNodeWithText("Hesap oluştur").performScrollTo().performClick()
        // The new account's e-mail does not start with "odedi", so billing answers unpaid and the
        // gate appears.
        rule.waitForText("Meraklı için ücretli paket gerekli")
    }

    @Test fun aStudentLandsOnTheUnpaidGate() {
        val email = StubServer.email("ogrenci")
        StubServer.account("ogrenci", email)
        rule.signIn("ogrenci", email, "gizli-sifre")
        rule.waitForText("Meraklı için ücretli paket gerekli")
        rule.onNodeWithText("Yeniden dene").assertExists()
        // Sign-out is reachable from the gate itself and leads back to the welcome screen.
        rule.onNodeWithText("Çıkış yap").performClick()
        rule.onNodeWithText("Merakını derse dönüştür.").assertExists()
    }
}
