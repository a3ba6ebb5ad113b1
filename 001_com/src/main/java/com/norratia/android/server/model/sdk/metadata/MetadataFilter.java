package com.norratia.android.server.model.sdk.metadata;

import com.a.a.d.a_2;
import com.a.a.d.b_2;
import com.a.a.h;
import com.a.a.j;
import com.a.a.m;

import java.io.IOException;

/**
 * A condition comparing the metadata at key with value through operator. The runtime class of
 * value depends on type.
 */
public class MetadataFilter<T> {
    public MetadataType type = MetadataType.STRING;
    public MetadataOperator operator = MetadataOperator.EQ;
    public String key;
    public T value;

    public static m<MetadataFilter> newTypeAdapter() {
        return new m<MetadataFilter>() {
            @Override
            public MetadataFilter a(a_2 in) {
                h je = new com.b.a.a_2().a(in);
                MetadataFilter filter = null;
                if (je.i()) {
                    j jo_filter = (j) je;
                    if (jo_filter.a("type")) {
                        MetadataType type;
                        try {
                            // An unknown type name returns null, the same as a missing "type".
                            type = MetadataType.valueOf(jo_filter.c("type").c());
                        } catch (IllegalArgumentException e) {
                            return filter;
                        }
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
                        // Overwrites the STRING default so type always matches the branch chosen
                        // above.
                        filter.type = type;
                        if (jo_filter.a("operator")) {
                            // A missing "operator" keeps EQ. An unknown name throws
                            // IllegalArgumentException, which is not caught here, unlike for
                            // "type".
                            filter.operator = MetadataOperator.valueOf(jo_filter.c("operator").c());
                        }
                        if (jo_filter.a("key")) {
                            filter.key = jo_filter.c("key").c();
                        }
                        if (jo_filter.a("value")) {
                            Object value;
                            switch (type) {
                                case STRING:
                                    value = jo_filter.c("value").c();
                                    break;
                                case DOUBLE:
                                    value = jo_filter.c("value").d();
                                    break;
                                case INTEGER:
                                    value = jo_filter.c("value").f();
                                    break;
                                // Returns the filter with value left null.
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
            public void a(b_2 out, MetadataFilter filter) throws IOException {
                if (filter == null || filter.type == null) out.f();
                else {
                    out.d();
                    out.a("type").b(filter.type.name());
                    // operator must be non-null, since its name is read unconditionally.
                    out.a("operator").b(filter.operator.name());
                    out.a("key").b(filter.key);
                    switch (filter.type) {
                        case STRING:
                            out.a("value").b((String) filter.value);
                            break;
                        case DOUBLE:
                            // For DOUBLE and INTEGER, value must be held as a numeric String. For
                            // example "1.5" is written as the number 1.5. Another class throws
                            // ClassCastException, and non-numeric text throws
                            // NumberFormatException.
                            out.a("value").a(Double.parseDouble((String) filter.value));
                            break;
                        case INTEGER:
                            out.a("value").a(Integer.parseInt((String) filter.value));
                            break;
                    }
                    out.e();
                }
            }
        };
    }
}
