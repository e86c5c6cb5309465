// Stand-in helper (no Firebase counterpart): loads the sample data of seed/database.json (the
// Realtime Database tree) and seed/firestore.json (collections -> documents; a document's
// "__collections__" holds its sub-collections, {"__geopoint__": [lat, lng]} is a GeoPoint) from
// the class path into the in-memory stand-ins. Whole JSON numbers load as Long, others as Double.
package com.google.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the database tree first, replacing the whole root through setValue, then walks the
 * Firestore collections recursively. Each document's "__collections__" entry is removed before
 * set, so it is not stored as a field, and a document is written before its sub-collections. A
 * missing resource is skipped, an unreadable one throws IllegalStateException, and reset empties
 * all three stores.
 */
public final class FirebaseSeed {

    private FirebaseSeed() {
    }

    /** Writes the seed data through the stand-ins' own API (the database root is replaced). */
    @SuppressWarnings("unchecked")
    public static void load() {
        Object tree = read("seed/database.json");
        if (tree != null) FirebaseDatabase.getInstance().getReference().setValue(tree);
        Object collections = read("seed/firestore.json");
        if (collections instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) collections).entrySet()) {
                loadCollection(FirebaseFirestore.getInstance().collection(e.getKey()), (Map<String, Object>) e.getValue());
            }
        }
    }

    /** Empties the Realtime Database, Firestore and the accounts, and signs out. */
    public static void reset() {
        FirebaseDatabase.reset();
        FirebaseFirestore.reset();
        FirebaseAuth.reset();
    }

    @SuppressWarnings("unchecked")
    private static void loadCollection(CollectionReference collection, Map<String, Object> documents) {
        for (Map.Entry<String, Object> e : documents.entrySet()) {
            Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) e.getValue());
            Object subCollections = fields.remove("__collections__");
            collection.document(e.getKey()).set(fields);
            if (subCollections instanceof Map) {
                for (Map.Entry<String, Object> sub : ((Map<String, Object>) subCollections).entrySet()) {
                    loadCollection(collection.document(e.getKey()).collection(sub.getKey()), (Map<String, Object>) sub.getValue());
                }
            }
        }
    }

    private static Object read(String resource) {
        InputStream in = FirebaseSeed.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) return null;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return convert(JsonParser.parseReader(reader));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static Object convert(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) list.add(convert(item));
            return list;
        }
        if (element.isJsonObject()) {
            JsonObject object = (JsonObject) element;
            if (object.size() == 1 && object.has("__geopoint__")) {
                JsonArray latLng = object.getAsJsonArray("__geopoint__");
                return new GeoPoint(latLng.get(0).getAsDouble(), latLng.get(1).getAsDouble());
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : object.entrySet()) map.put(e.getKey(), convert(e.getValue()));
            return map;
        }
        JsonPrimitive primitive = (JsonPrimitive) element;
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            return text.contains(".") || text.contains("e") || text.contains("E") ? (Object) primitive.getAsDouble() : (Object) primitive.getAsLong();
        }
        return primitive.getAsString();
    }
}
