package servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the barcode server (XML-RPC at the barcode host that AbsBarcode2RemoteCall names), which cannot be had
 * here; FixedHostsServer serves it for that host. Written from the app's callers (BarCodeLookupRemoteCall,
 * BarCodeSuggestRemoteCall, BarcodeService): "suggest" stores what a user entered for a barcode, and "lookup" answers
 * what was stored for it (found "1" with the product fields), or found "0". Both check the call's signature.
 */
public class BarcodeServer implements FixedHostsServer.Service {
    static final String[] PRODUCT_FIELDS = {"product_name", "product_size", "name", "details", "fullname", "comments"};

    private final Map<String, Map<String, Object>> products = new LinkedHashMap<String, Map<String, Object>>();

    @Override
    public Object call(String method, List<Object> params, HttpExchange exchange) throws FixedHostsServer.Fault {
        Map<String, Object> call = FixedHostsServer.struct(params);
        String barcode = call.get("barcode") == null ? "" : String.valueOf(call.get("barcode")).trim();
        if (barcode.isEmpty())
            throw new FixedHostsServer.Fault(4, "no barcode");
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        switch (method) {
            case "lookup": {
                FixedHostsServer.checkSignature(call, "session_id", "seq_id", "country", "language", "locale", "barcode");
                Map<String, Object> product = products.get(barcode);
                result.put("found", product != null ? "1" : "0");
                result.put("barcode", barcode);
                if (product != null)
                    result.putAll(product);
                return result;
            }
            case "suggest": {
                FixedHostsServer.checkSignature(call, "session_id", "seq_id", "country", "language", "locale", "barcode",
                        "product_name", "product_size", "name", "details", "fullname", "comments");
                Map<String, Object> product = new LinkedHashMap<String, Object>();
                for (String field : PRODUCT_FIELDS)
                    product.put(field, call.get(field) == null ? "" : String.valueOf(call.get(field)));
                products.put(barcode, product);
                result.put("result", "OK");
                return result;
            }
            default:
                throw new FixedHostsServer.Fault(1, "unknown method " + method);
        }
    }

    /** What was suggested for this barcode, or null. */
    public synchronized Map<String, Object> product(String barcode) {
        return products.get(barcode);
    }
}
