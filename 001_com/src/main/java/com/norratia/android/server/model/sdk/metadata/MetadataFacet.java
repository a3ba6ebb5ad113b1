package com.norratia.android.server.model.sdk.metadata;

import com.a.a.d.a_2;
import com.a.a.d.b_2;
import com.a.a.f;
import com.a.a.h;
import com.a.a.j;
import com.a.a.m;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Counted values for one key, typed by MetadataType. T is expected to match type (String, Double
 * or Integer), but nothing in the class enforces it.
 */
public class MetadataFacet<T> {
    public static class FacetValue<T> {
        public T value;
        public int count;

        public FacetValue(T value, int count) {
            this.value = value;
            this.count = count;
        }
    }

    public MetadataType type = MetadataType.STRING;
    public List<FacetValue<T>> values;
    public int size = 0;
    public String key;

    /**
     * Builds the facet's generic type from the "type" field. Returns null when the input is not
     * handled as an object, has no "type", or names an unknown type.
     */
    public static m<MetadataFacet> newTypeAdapter() {
        return new m<MetadataFacet>() {
            @Override
            public MetadataFacet a(a_2 in) {
                h je = new com.b.a.a_2().a(in);
                MetadataFacet facet = null;
                if (je.i()) {
                    j jo_facet = (j) je;
                    if (jo_facet.a("type")) {
                        MetadataType type;
                        try {
                            // valueOf needs the exact constant name. An unknown name throws
                            // IllegalArgumentException, which returns the still-null facet.
                            type = MetadataType.valueOf(jo_facet.c("type").c());
                        } catch (IllegalArgumentException e) {
                            return facet;
                        }
                        MetadataFacet tempFacet;
                        // Later steps dereference facet, so every type read above must set it
                        // here.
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
                        // size is copied as given, not computed from values, so it can differ from
                        // values.size().
                        if (jo_facet.a("size")) {
                            facet.size = jo_facet.c("size").f();
                        }
                        if (jo_facet.a("key")) {
                            facet.key = jo_facet.c("key").c();
                        }

                        if (jo_facet.a("values")) {
                            f arr = jo_facet.d("values");
                            switch (type) {
                                case STRING:
                                    // Every branch builds the same raw-typed list. The per-type
                                    // difference is only in how each entry's value is read below.
                                    facet.values = new ArrayList<FacetValue<Object>>();
                                    break;
                                case DOUBLE:
                                    facet.values = new ArrayList<FacetValue<Object>>();
                                    break;
                                case INTEGER:
                                    facet.values = new ArrayList<FacetValue<Object>>();
                                    break;
                            }
                            for (int i = 0; i < arr.a(); i++) {
                                j val = arr.a(i).l();
                                // Entries lacking either "value" or "count" are skipped silently,
                                // so values can be shorter than the input array.
                                if (val.a("value") && val.a("count")) {
                                    switch (type) {
                                        case STRING:
                                            facet.values.add(new FacetValue<String>(val.b("value").c(), val.b("count").f()));
                                            break;
                                        case DOUBLE:
                                            facet.values.add(new FacetValue<Double>(val.b("value").d(), val.b("count").f()));
                                            break;
                                        case INTEGER:
                                            facet.values.add(new FacetValue<Integer>(val.b("value").f(), val.b("count").f()));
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
            public void a(b_2 out, MetadataFacet facet) throws IOException {
                // The reader returns null without "type", so a facet with no type is written the
                // same way as a null facet.
                if (facet == null || facet.type == null) out.f();
                else {
                    out.d();
                    out.a("type").b(facet.type.name());
                    out.a("size").a(facet.size);
                    out.a("key").b(facet.key);
                    // When values is null the field is omitted, and reading it back leaves values
                    // null again.
                    if (facet.values != null) {
                        out.a("values").b();
                        // Each element's value must have the runtime class named by facet.type. A
                        // mismatch throws ClassCastException, and a null value throws
                        // NullPointerException when unboxed for DOUBLE or INTEGER.
                        for (FacetValue value : (List<FacetValue>) facet.values) {
                            out.d();
                            switch (facet.type) {
                                case STRING:
                                    out.a("value").b((String) value.value);
                                    break;
                                case DOUBLE:
                                    out.a("value").a(((Double) value.value).doubleValue());
                                    break;
                                case INTEGER:
                                    out.a("value").a(((Integer) value.value).intValue());
                                    break;
                            }
                            out.a("count").a(value.count);
                            out.e();
                        }
                        out.c();
                    }
                    out.e();
                }
            }
        };
    }
}
