/*
 * Models a metadata facet: a key, a declared value type, a size and a list of values, each with a
 * count, plus a Gson TypeAdapter that reads and writes it as JSON. The reader parses the whole
 * JSON value into a tree first. It settles the type before anything else, because the type decides
 * whether each entry's "value" is read as a string, a double or an int. The writer emits the same
 * field names and casts each stored value by the facet's type, so stored values must match the
 * declared type.
 */
package com.norratia.android.server.model.sdk.metadata;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MetadataFacet<T> {
    /**
     * Pairs one value with its count, read and written as a JSON object with "value" and "count"
     * fields.
     */
    public static class FacetValue<T> {
        public T value;
        public int count;

        public FacetValue(T value, int count) {
            this.value = value;
            this.count = count;
        }
    }

    /**
     * Defaults to STRING for facets built in code; the reader always overwrites it from the JSON
     * "type" field.
     */
    public MetadataType type = MetadataType.STRING;
    public List<FacetValue<T>> values;
    /**
     * Stays 0 when the JSON has no "size" field.
     */
    public int size = 0;
    public String key;

    /**
     * Uses the raw MetadataFacet type, so one adapter serves facets of every value type.
     */
    public static TypeAdapter<MetadataFacet> newTypeAdapter() {
        return new TypeAdapter<MetadataFacet>() {
            @Override
            public MetadataFacet read(JsonReader in) {
                // Reading the whole value as a tree lets fields be looked up in any order;
                // anything other than a JSON object yields null.
                JsonElement je = new com.google.gson.JsonParser().parse(in);
                MetadataFacet facet = null;
                if (je.isJsonObject()) {
                    JsonObject jo_facet = (JsonObject) je;
                    // Without a "type" field the result is null, even if other fields are present.
                    if (jo_facet.has("type")) {
                        MetadataType type;
                        try {
                            // valueOf is case-sensitive, so "DOUBLE" matches but "double" throws
                            // IllegalArgumentException, which is caught just below.
                            type = MetadataType.valueOf(jo_facet.getAsJsonPrimitive("type").getAsString());
                        } catch (IllegalArgumentException e) {
                            return facet;
                        }
                        MetadataFacet tempFacet;
                        // Generic parameters are erased at runtime, so all three branches create
                        // the same class and differ only in the type they store.
                        switch (type) {
                            case STRING:
                                tempFacet = new MetadataFacet<String>();
                                tempFacet.type = type;
                                facet = tempFacet;
                                break;
                            case DOUBLE:
                                tempFacet = new MetadataFacet<Double>();
                                tempFacet.type = type;
                                facet = tempFacet;
                                break;
                            case INTEGER:
                                tempFacet = new MetadataFacet<Integer>();
                                tempFacet.type = type;
                                facet = tempFacet;
                                break;
                        }
                        if (jo_facet.has("size")) {
                            facet.size = jo_facet.getAsJsonPrimitive("size").getAsInt();
                        }
                        if (jo_facet.has("key")) {
                            facet.key = jo_facet.getAsJsonPrimitive("key").getAsString();
                        }

                        // When "values" is absent the list stays null, and the writer then omits
                        // the array.
                        if (jo_facet.has("values")) {
                            JsonArray arr = jo_facet.getAsJsonArray("values");
                            switch (type) {
                                case STRING:
                                    facet.values = new ArrayList<FacetValue<Object>>();
                                    break;
                                case DOUBLE:
                                    facet.values = new ArrayList<FacetValue<Object>>();
                                    break;
                                case INTEGER:
                                    facet.values = new ArrayList<FacetValue<Object>>();
                                    break;
                            }
                            for (int i = 0; i < arr.size(); i++) {
                                // Each array element must be a JSON object; Gson's getAsJsonObject
                                // throws IllegalStateException otherwise.
                                JsonObject val = arr.get(i).getAsJsonObject();
                                // An entry lacking "value" or "count" is skipped, so the list can
                                // be shorter than the JSON array.
                                if (val.has("value") && val.has("count")) {
                                    switch (type) {
                                        case STRING:
                                            facet.values.add(new FacetValue<String>(val.get("value").getAsString(), val.get("count").getAsInt()));
                                            break;
                                        case DOUBLE:
                                            facet.values.add(new FacetValue<Double>(val.get("value").getAsDouble(), val.get("count").getAsInt()));
                                            break;
                                        case INTEGER:
                                            // For example, {"value": 3, "count": 7} in an INTEGER
                                            // facet becomes FacetValue(3, 7).
                                            facet.values.add(new FacetValue<Integer>(val.get("value").getAsInt(), val.get("count").getAsInt()));
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                return facet;
            }

            @Override
            public void write(JsonWriter out, MetadataFacet facet) throws IOException {
                // A null facet or type is written as JSON null, matching the null that read
                // returns for unusable input.
                if (facet == null || facet.type == null) out.nullValue();
                else {
                    out.beginObject();
                    out.name("type").value(facet.type.name());
                    out.name("size").value(facet.size);
                    out.name("key").value(facet.key);
                    if (facet.values != null) {
                        out.name("values").beginArray();
                        // A stored value of another class throws ClassCastException, and a null
                        // Double or Integer throws NullPointerException on unboxing.
                        for (FacetValue value : (List<FacetValue>) facet.values) {
                            out.beginObject();
                            switch (facet.type) {
                                case STRING:
                                    out.name("value").value((String) value.value);
                                    break;
                                case DOUBLE:
                                    out.name("value").value(((Double) value.value).doubleValue());
                                    break;
                                case INTEGER:
                                    out.name("value").value(((Integer) value.value).intValue());
                                    break;
                            }
                            out.name("count").value(value.count);
                            out.endObject();
                        }
                        out.endArray();
                    }
                    out.endObject();
                }
            }
        };
    }
}
