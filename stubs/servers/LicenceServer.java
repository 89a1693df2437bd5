package servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the licence server (XML-RPC "validate" and "activate" at the validation host that ValidationRemoteCall
 * names), which cannot be had here; FixedHostsServer serves it for that host. It checks the API user and the call's
 * signature like the app's callers expect, and then ALWAYS refuses: "result" is "1" (an answer) and "response" is
 * "bad", never "OK", whatever the key. It knows no licence keys, so no key can pass the app's licence check.
 */
public class LicenceServer implements FixedHostsServer.Service {
    private int refused;

    @Override
    public Object call(String method, List<Object> params, HttpExchange exchange) throws FixedHostsServer.Fault {
        if (!FixedHostsServer.hasBasicAuth(exchange, "api", "YOUR_API_PASSWORD"))
            throw new FixedHostsServer.Fault(401, "not authorized");
        if (!method.equals("validate") && !method.equals("activate"))
            throw new FixedHostsServer.Fault(1, "unknown method " + method);
        Map<String, Object> call = FixedHostsServer.struct(params);
        FixedHostsServer.checkSignature(call, "session_id", "seq_id", "app_key", "is_trial", "runs_count");
        refused++;
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("result", "1");
        result.put("response", "bad");
        result.put("version_code", "0");
        result.put("update_url", "");
        return result;
    }

    /** How many validate/activate calls it has refused. */
    public synchronized int refusedCount() {
        return refused;
    }
}
