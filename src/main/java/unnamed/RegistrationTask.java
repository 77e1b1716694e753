/*
 * Creates an account from the server when none is stored, then shows its credentials and logs in.
 * With a user and password already set it shows them and logs in without a request. Otherwise it
 * posts a form to "/register5", reads the user, password and result code from the reply lines and,
 * on code 0, saves them in Settings before logging in. Any other code, or any Throwable, dismisses
 * the progress page and shows a connection alert.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

/**
 * Task which automatically registers a new account.
 */

public final class RegistrationTask implements Runnable {

    private static void showCredentials() {
        // Shows the full username and the password in an alert, waits 500 ms, then logs in.
        StreamUtil.showAlert(Config.instance.progressPage, Localizer.getString("Please take note") + ":\n" + Localizer.getString("Username") + ": "
                + MORANGE.instance.getFullUsername() + "\n" + Localizer.getString("Password") + ": " + MORANGE.instance.password, true, 1);
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        MORANGE.instance.loginDefault(true);
    }

    public final void run() {
        MORANGE app = MORANGE.instance;

        // Both values must be present to skip registration.
        if (!StringUtil.isEmpty(app.currentUser) && !StringUtil.isEmpty(app.password)) {
            showCredentials();
            return;
        }

        Config.instance.progressPage.setWaitMessage(Localizer.getString("Initializing") + "... ");
        String op = "gen";
        try {
            String url = HttpClient.buildUrl("/register5");
            byte[] response;
            HttpClient client = new HttpClient();
            StringBuffer buffer = new StringBuffer();

            // Body: a=gen&l=<language>&p=m.&d=<domain>, with &t=<tag> added when a version tag is
            // set; the domain falls back to Localizer.emailDomain.
            buffer.append("a=").append(op).append("&");

            buffer.append("l=").append(StringUtil.langCode).append("&");
            buffer.append("p=").append("m.").append("&");
            buffer.append("d=").append(StringUtil.urlEncode(StringUtil.defaultIfEmpty(app.domain,Localizer.emailDomain)));

            if (!StringUtil.isEmpty(MORANGE.instance.versionTag)) {
                buffer.append("&t=").append(StringUtil.urlEncode(MORANGE.instance.versionTag));
            }
            Hashtable headers = new Hashtable();

            headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            response = client.send(MORANGE.instance.manager.getHost(), url, "POST", headers, StringUtil.encodeUtf8(buffer.toString()), null);

            // Each reply line is read by its prefix: "r=" the code, "e=" the user, "p=" the
            // password.
            LineTokenizer st = new LineTokenizer(StringUtil.decodeUtf8(response), "\r\n");
            // Stays -1 when no "r=" line comes, which leads to the failure alert.
            int responseCode = -1;

            while (st.hasMoreElements()) {
                String token = st.nextToken();
                if (token.startsWith("r=")) {
                    // A non-numeric code throws and ends in the catch below.
                    responseCode = Integer.parseInt(token.substring(2));
                } else if (token.startsWith("e=")) {
                    // User and password are taken even when the code turns out not to be 0.
                    app.currentUser = token.substring(2);
                } else if (token.startsWith("p=")) {
                    app.password = token.substring(2);
                }
            }

            Config.instance.progressPage.dismiss();

            switch (responseCode) {
            case 0:
                MORANGE.instance.currentUser = app.currentUser;
                MORANGE.instance.password = app.password;

                // remember account info
                Settings.put("LAST_USER", MORANGE.instance.currentUser);
                Settings.put("UNREGISTERED_USERNAME", MORANGE.instance.currentUser);

                // The password is stored under a key that includes the user name.
                Settings.put("PASSWORD_" + MORANGE.instance.currentUser, MORANGE.instance.password);

                showCredentials();
                break;
            default:
                StreamUtil.showAlert(Config.instance.progressPage, Localizer.getString("Unable to connect to server."), true);
                break;
            }
            return;
        } catch (Throwable t) {
            Config.instance.progressPage.dismiss();

            app.log.record(t);

            // alert error
            StreamUtil.showAlert(Config.instance.progressPage, Localizer.getString("Unable to connect to server.")
                    + " " + Localizer.getString("Please check network connection."), true);
            return;
        }
    }
}
