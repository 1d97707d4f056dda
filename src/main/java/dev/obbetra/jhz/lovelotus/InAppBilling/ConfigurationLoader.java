package dev.obbetra.jhz.lovelotus.InAppBilling;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationLoader {

    public static class Data {
        /*
        The dishes on sale, keyed by dish id.
         */
        Map<String, ItemData> items = new HashMap<>();
    }

    public static class ItemData {
        /*
        The store's product id of the dish.
         */
        String id;
    }

    /*
    Reads the SDKBOX config file from the app's assets:
    {"android": {"iap": {"items": {"<dish id>": {"id": "<store product id>"}}}}}
     */
    public Data load(Context context, String fileName) throws IOException, JSONException {
        StringBuilder json = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                json.append(line).append('\n');
            }
        }

        JSONObject items = new JSONObject(json.toString())
                .getJSONObject("android").getJSONObject("iap").getJSONObject("items");
        Data data = new Data();
        for (Iterator<String> dishIds = items.keys(); dishIds.hasNext(); ) {
            String dishId = dishIds.next();
            ItemData item = new ItemData();
            item.id = items.getJSONObject(dishId).getString("id");
            data.items.put(dishId, item);
        }
        return data;
    }
}
