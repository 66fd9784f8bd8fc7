/*
 * Gson factory that lets a JSON array of string primary keys fill a RealmList field. create scans
 * a class for its own RealmList fields that carry @FieldAnnotation and whose element type is a
 * RealmModel. When it finds any, it returns an adapter that pulls those arrays out of the JSON,
 * looks up each key in the default Realm, and sets the resolved lists on the object after the
 * normal delegate has parsed the rest. Classes without such fields get null back, so Gson uses its
 * other adapters for them.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.support.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered in Taxonomer.getService, so it applies to every type parsed from the taxonomer
 * responses.
 */
public class RealmPrimaryKeyTypeAdapter implements TypeAdapterFactory {

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {

        // getDeclaredFields only sees fields declared on this class itself, so annotated lists in
        // a superclass are not handled.
        Class<? super T> rawType = typeToken.getRawType();
        final List<FieldAdapter> fieldAdapters = new ArrayList<FieldAdapter>();

        // find fields that are RealmList
        for (Field field : rawType.getDeclaredFields()) {

            TypeToken<?> fieldType = TypeToken.get(field.getType());

            // RealmList with @FieldAnnotation
            if (field.isAnnotationPresent(FieldAnnotation.class) && fieldType.getRawType() == RealmList.class) {

                ParameterizedType modelListType = (ParameterizedType) field.getGenericType();

                // get class parameter for field
                Type fieldArgType = modelListType.getActualTypeArguments()[0];
                // Only a plain class argument is handled. A wildcard or type variable element type
                // leaves the field to the delegate.
                if (fieldArgType instanceof Class ) {

                    if (RealmModel.class.isAssignableFrom((Class<?>) fieldArgType)) {

                        // store target class
                        // it's supposed to be a child of RealmModel
                        @SuppressWarnings("unchecked")
                        Class<? extends RealmModel> targetClass = (Class<? extends RealmModel>) fieldArgType;

                        String fieldName = field.getName();

                        // Create a TypeAdapter for List<String>
                        Type listJsonClass = $Gson$Types.newParameterizedTypeWithOwner(null, List.class, new Type[] { String.class });
                        TypeToken<?> listJsonClassTypeToken = TypeToken.get(listJsonClass);
                        // Asking for the delegate past this factory keeps the lookup from coming
                        // back here.
                        TypeAdapter<?> listJsonAdapter = gson.getDelegateAdapter(RealmPrimaryKeyTypeAdapter.this, listJsonClassTypeToken);

                        // Add it to the list
                        fieldAdapters.add(new FieldAdapter(fieldName, listJsonAdapter, targetClass));
                    }
                }

            }
        }

        TypeAdapter<T> returnValue = null;

        if (!fieldAdapters.isEmpty()) {

            // we found fields of type RealmList<Class>, so, we create a new adapter
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);

            returnValue = new TypeAdapter<T>() {

                @Override
                public final void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public final T read(JsonReader in) throws IOException {

                    // The whole object is parsed into a tree first so the key arrays can be
                    // removed before the delegate sees them.
                    JsonObject jsonObject = Streams.parse(in).getAsJsonObject();
                    // A default Realm is opened for each read and closed in the finally block,
                    // whether or not the lookups succeed.
                    Realm realm = Realm.getDefaultInstance();
                    Map<FieldAdapter, RealmList<RealmModel>> lists = new HashMap<FieldAdapter, RealmList<RealmModel>>();

                    // populate the model list fields with what's inside realm
                    try {
                    for (FieldAdapter fieldAdapter : fieldAdapters) {

                        // A missing field is passed on as JsonNull, which the list adapter turns
                        // into null, so that field ends up as an empty RealmList.
                        List<?> primaryKeys = (List<?>) fieldAdapter.adapter.fromJsonTree(jsonObject.has(fieldAdapter.name) ? jsonObject.get(fieldAdapter.name) : JsonNull.INSTANCE);
                        RealmList<RealmModel> list = new RealmList<RealmModel>();
                        lists.put(fieldAdapter, list);

                        if (primaryKeys != null) {

                            for (Object pkObj : primaryKeys) {
                                try {
                                    // The primary key field is found from the Realm schema by the
                                    // element class's simple name, so the model class and its
                                    // schema entry must share that name.
                                    String pkName = realm.getSchema().get(fieldAdapter.clazz.getSimpleName()).getPrimaryKey();
                                    // Keys are cast to String, so this works only for classes
                                    // whose primary key is a string.
                                    RealmModel modelObject = realm.where(fieldAdapter.clazz).equalTo(pkName, (String) pkObj).findFirst();
                                    if (modelObject == null) {
                                        // With no stored match, a new unmanaged object is built
                                        // through the element class's one-String constructor. For
                                        // keys ["a","b"] with only "a" stored, the list holds the
                                        // stored "a" and a new object built from "b".
                                        modelObject = (RealmModel) fieldAdapter.clazz.getConstructor(String.class).newInstance((String) pkObj);
                                    }

                                    list.add(modelObject);
                                } catch (NoSuchMethodException e) {
                                    // A reflection failure is printed and that key is skipped, so
                                    // the list just comes out shorter.
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InstantiationException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }

                            }

                            // clean the json, so the delegate doesn't process the fields
                            jsonObject.remove(fieldAdapter.name);
                        }
                    }
                    } finally {
                        realm.close();
                    }

                    // let the default adapter parse the json
                    T rawObj = delegate.fromJsonTree(jsonObject);

                    // update the references to fallback object to the fields in the parsed objects with references to the real objects
                    if (rawObj != null) {
                        for (FieldAdapter fieldAdapter : fieldAdapters) {
                            try {
                                // Each resolved list replaces whatever the delegate put in the
                                // field, an empty list included when there were no keys.
                                Field f = rawObj.getClass().getDeclaredField(fieldAdapter.name);
                                f.setAccessible(true);
                                f.set(rawObj, lists.get(fieldAdapter));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return rawObj;
                }
            };
        }

        return returnValue;
    }

    /**
     * Per-field state: the JSON name, the List<String> adapter, the element class, and an
     * initially empty list.
     */
    @Keep
    static class FieldAdapter {
        FieldAdapter(String name, TypeAdapter<?> adapter, Class<? extends RealmModel> clazz) {
            this.name = name;
            this.adapter = adapter;
            this.clazz = clazz;
            this.list = new RealmList<RealmModel>();
        }

        final String name;
        final TypeAdapter<?> adapter;
        final Class<? extends RealmModel> clazz;
        RealmList list;
    }
}
