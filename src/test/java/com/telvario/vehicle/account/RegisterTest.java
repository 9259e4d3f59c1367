/*
 * Tests sign-up, reached from the login screen. The check cases run one after another on the same
 * screen, and each must mark its field with its message without sending anything. A valid new
 * account gets a success dialog and can then log in, while a name that is already taken gets an
 * error dialog.
 */
package com.telvario.vehicle.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.LoginActivity;
import com.telvario.vehicle.activity.RegisterActivity;

import org.junit.Test;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class RegisterTest extends AppTestBase {

    private RegisterActivity openRegister() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.signup_btn);
        return openStarted(RegisterActivity.class);
    }

    /**
     * Fills the three fields, taps sign-up and waits until the answer dialog exists, then returns
     * it as the library's alert dialog.
     */
    private SweetAlertDialog submit(RegisterActivity register, String user, String password, String confirm) {
        type(register, R.id.signup_username, user);
        type(register, R.id.signup_password, password);
        type(register, R.id.signup_confirm_password, confirm);
        click(register, R.id.signup_btn);
        waitFor("answer", () -> latestDialog() != null);
        return (SweetAlertDialog) latestDialog();
    }

    @Test
    public void checksRunInOrderAndMarkTheirField() {
        RegisterActivity register = openRegister();
        // Each row holds a user name, a password, a confirmation, the field expected to carry the
        // error, and its message. The rows follow the order of the checks: first each field being
        // empty, then the lengths, then whether the passwords match. For example, "1390000" with
        // "abc" trips the name length before the password length.
        Object[][] cases = {
                {"", "", "", R.id.signup_username, R.string.validation_login_username_empty},
                {"13900000001", "", "", R.id.signup_password, R.string.validation_login_password_empty},
                {"13900000001", "abcdef", "", R.id.signup_confirm_password, R.string.validation_confirm_password_cant_empty},
                {"1390000", "abc", "abc", R.id.signup_username, R.string.validation_username_length},
                {"13900000001", "abc", "abc", R.id.signup_password, R.string.validation_password_length},
                {"13900000001", "abcdef", "abc", R.id.signup_confirm_password, R.string.validation_confirm_password_length},
                {"13900000001", "abcdef", "abcdeg", R.id.signup_confirm_password, R.string.validation_same_password},
        };
        for (Object[] c : cases) {
            for (int id : new int[]{R.id.signup_username, R.id.signup_password, R.id.signup_confirm_password}) {
                ((EditText) register.findViewById(id)).setError(null);
            }
            type(register, R.id.signup_username, (String) c[0]);
            type(register, R.id.signup_password, (String) c[1]);
            type(register, R.id.signup_confirm_password, (String) c[2]);
            click(register, R.id.signup_btn);
            EditText marked = register.findViewById((Integer) c[3]);
            assertEquals(string((Integer) c[4]), String.valueOf(marked.getError()));
        }
        assertNull("nothing was sent", latestDialog());
    }

    @Test
    public void newAccountIsCreatedAndCanLogIn() {
        RegisterActivity register = openRegister();
        SweetAlertDialog dialog = submit(register, "13900000001", "abcdef", "abcdef");
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialog.getAlerType());
        assertEquals(string(R.string.hint_register_success), dialog.getTitleText());
        // Confirming the success dialog closes the sign-up screen.
        assertTrue(dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick());
        assertTrue(register.isFinishing());

        // The platform knows the account now; it holds no devices yet, which the app says.
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_username, "13900000001");
        type(login, R.id.login_password, "abcdef");
        click(login, R.id.login_btn);
        // This toast shows the platform accepted the credentials, because a wrong password gets a
        // different message.
        waitForToast("帐号内没有设备");
    }

    @Test
    public void takenNameShowsTheFailureDialog() {
        // USER is already seeded, so the platform refuses the name.
        SweetAlertDialog dialog = submit(openRegister(), USER, "abcdef", "abcdef");
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog.getAlerType());
        assertEquals(string(R.string.hint_register_failure), dialog.getTitleText());
    }
}
