package com.fenvebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorterix.android.AppDriver;
import com.dorterix.android.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NearoxSessionTest {

    /**
     * Initialise() as App runs it: the stored e-mail and password first, the device's own account when
     * they are missing or wrong (421); a device the server does not know gets the short code and no
     * session, an unknown host -2.
     */
    @Test
    public void sessionStartFromStoredLoginOrDevice() {
        new AppDriver();
        CommonBase.AppSettings = RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFERENCES_NAME, 0);

        NearoxApiTest.newDevice();
        NearoxSession fresh = new NearoxSession();
        assertEquals(404, fresh.Initialise());
        assertNull(fresh.SessionId());

        // as Logon keeps them
        CommonBase.AppSettings.edit().putString("nearoxEmail", "mara@example.org").putString("nearoxPassword", "wrong").commit();
        assertEquals(404, new NearoxSession().Initialise());
        CommonBase.AppSettings.edit().putString("nearoxPassword", "sand-1234").commit();
        NearoxSession mara = new NearoxSession();
        assertEquals(200, mara.Initialise());
        CommonBase.CurrentSession = mara;
        assertEquals("100001", ((FenvebexCustomer) NearoxApi.ExtendedProfile(null).get(0)).identifier);

        CommonBase.APIPREFIX = "http://nearox-backend.invalid/api";
        assertEquals(-2, new NearoxSession().Initialise());
    }
}
