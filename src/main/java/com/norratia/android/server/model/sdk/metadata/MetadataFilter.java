/*
 * Models one filter condition on a metadata key: a value type, a comparison operator, a key and a
 * value, plus a Gson TypeAdapter for JSON. Reading settles the type first, then reads the
 * operator, key and value, converting the value to a string, double or int by type. Writing emits
 * the same four fields and converts the value back by type.
 */
package com.norratia.android.server.model.sdk.metadata;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import java.io.IOException;

public class MetadataFilter<T> {
    /**
     * STRING and EQ remain in place when built in code; the reader keeps EQ when the JSON has no
     * "operator" field.
     */
    public MetadataType type = MetadataType.STRING;
    public MetadataOperator operator = MetadataOperator.EQ;
    public String key;
    public T value;

    public static TypeAdapter<MetadataFilter> newTypeAdapter() {
        return new TypeAdapter<MetadataFilter>() {
            @Override
            public MetadataFilter read(JsonReader in) {
                JsonElement je = new com.google.gson.JsonParser().parse(in);
                MetadataFilter filter = null;
                if (je.isJsonObject()) {
                    JsonObject jo_filter = (JsonObject) je;
                    // Without a "type" field, or with an unknown type name, read returns null.
                    if (jo_filter.has("type")) {
                        MetadataType type;
                        try {
                            type = MetadataType.valueOf(jo_filter.getAsJsonPrimitive("type").getAsString());
                        } catch (IllegalArgumentException e) {
                            return filter;
                        }
                        // Erasure makes the three branches create the same class; only the type
                        // field set below distinguishes them.
                        switch (type) {
                            case STRING:
                                filter = new MetadataFilter<String>();
                                break;
                            case DOUBLE:
                                filter = new MetadataFilter<Double>();
                                break;
                            case INTEGER:
                                filter = new MetadataFilter<Integer>();
                                break;
                        }
                        filter.type = type;
                        if (jo_filter.has("operator")) {
                            // Unlike an unknown type, an unknown operator name is not caught, so
                            // IllegalArgumentException propagates out of read.
                            filter.operator = MetadataOperator.valueOf(jo_filter.getAsJsonPrimitive("operator").getAsString());
                        }
                        if (jo_filter.has("key")) {
                            filter.key = jo_filter.getAsJsonPrimitive("key").getAsString();
                        }
                        // Gson primitives convert numeric strings, so with type INTEGER both 42
                        // and "42" yield the Integer 42.
                        if (jo_filter.has("value")) {
                            Object value;
                            switch (type) {
                                case STRING:
                                    value = jo_filter.getAsJsonPrimitive("value").getAsString();
                                    break;
                                case DOUBLE:
                                    value = jo_filter.getAsJsonPrimitive("value").getAsDouble();
                                    break;
                                case INTEGER:
                                    value = jo_filter.getAsJsonPrimitive("value").getAsInt();
                                    break;
                                // A type constant other than these three leaves the filter with no
                                // value.
                                default:
                                    return filter;
                            }
                            filter.value = value;
                        }
                    }
                }
                return filter;
            }

            @Override
            public void write(JsonWriter out, MetadataFilter filter) throws IOException {
                if (filter == null || filter.type == null) out.nullValue();
                else {
                    out.beginObject();
                    out.name("type").value(filter.type.name());
                    // The operator is written by name and must be non-null here.
                    out.name("operator").value(filter.operator.name());
                    out.name("key").value(filter.key);
                    switch (filter.type) {
                        case STRING:
                            // For STRING the value must be a String or null, or the cast throws
                            // ClassCastException.
                            out.name("value").value((String) filter.value);
                            break;
                        case DOUBLE:
                            // For DOUBLE and INTEGER, value may be a Number or a numeric String. For
                            // example "1.5" is written as the number 1.5. Another class throws
                            // ClassCastException, and non-numeric text throws
                            // NumberFormatException.
                            out.name("value").value(filter.value instanceof Number ? ((Number) filter.value).doubleValue() : Double.parseDouble((String) filter.value));
                            break;
                        case INTEGER:
                            // intValue truncates a Number, so a stored 2.9 is written as 2.
                            out.name("value").value(filter.value instanceof Number ? ((Number) filter.value).intValue() : Integer.parseInt((String) filter.value));
                            break;
                    }
                    out.endObject();
                }
            }
        };
    }
}
