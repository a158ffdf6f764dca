// Stand-in support for the Parse and Facebook stand-ins: the one account that sign-in completes
// for, read from the JSON file named by system property renvato.account (default
// stubs/account.json, relative to the working directory).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public final class Account {

    private Account() {
    }

    public static JSONObject load() throws IOException, JSONException {
        String path = System.getProperty("renvato.account", "stubs/account.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }
}
