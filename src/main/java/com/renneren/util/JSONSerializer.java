package com.renneren.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 
 *         This class help to serialize the Java Object to JSON. It will use the
 *         class field name as Json Key and field value as Json value. -
 *         JsonObject : contains multiple JsonKeys and Values. - JsonKeys :
 *         contains String Type Key - JsonValues : contains any Number of types
 *         like String, Boolean, Double, Int, etc. - JsonList : Contains single
 *         type of values [] - JsonArray : Contains Different types of values.
 */
public abstract class JSONSerializer {

	public static <T> String toJSONString(final T object) {
		if (object == null) {
			return null;
		}
		return getJsonValue(object).toString();
	}

	/**
	 * 
	 * @param object
	 *            Object to be converted to a JSON format
	 * @return a object with in the JSONObject format
	 */
	public static <T> JSONObject toJSONObject(final T object) {
		JSONObject jsonObject = new JSONObject();
		Object objectValue;
		List<Field> fields = getFields(object.getClass());

		// In Case the type of object is defined as Object while
		// serializing the objects.
		// it will serialize the type of object instead of type of
		// declared type of object
		jsonObject.put("@Class", object.getClass().getCanonicalName());

		for (Field field : fields) {
			field.setAccessible(true);
			try {
				objectValue = field.get(object);
				if (objectValue != null && !Modifier.isTransient(field.getModifiers())
						&& !Modifier.isStatic(field.getModifiers())) {
					jsonObject.put(field.getName(), getJsonValue(objectValue));
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}

	/**
	 * 
	 * @param jsonString
	 *            JSON text to be converted to the Java object
	 * @param clazz
	 *            types of the java object which it should be converted to.
	 * @return the converted object, or null if the text could not be parsed
	 */
	public static <T> T toObject(final String jsonString, final Class<T> clazz) {
		T tObject = null;

		JSONParser parser = new JSONParser();
		try {
			Log.e("JSONSerializer", "toObject String: " + jsonString);
			Object object = parser.parse(jsonString);
            if (JSONArray.class.equals(
                object.getClass())) {
                tObject = parseJSONArray(
                    (JSONArray) object, null);
			} else if (Map.class.isAssignableFrom(object.getClass())
					&& Map.class.isAssignableFrom(clazz)) {
				// Parsed value is a map and the target type is a map

				try {
					tObject = (T) Class.forName("java.util.HashMap")
							.getConstructor().newInstance();
					Map<?, ?> map = (Map<?, ?>) object;
					for (Map.Entry<?, ?> entry : map.entrySet()) {
						if (entry.getValue() != null
								&& JSONObject.class.equals(entry.getValue().getClass())
								&& ((JSONObject) entry.getValue())
										.get("@Class") != null) {
							String classReference = ((JSONObject) entry
									.getValue()).get("@Class").toString();
							((Map<Object, Object>) tObject).put(
									getJsonValue(entry.getKey()),
									namedClass(classReference, Object.class).cast(
											toObject(entry.getValue()
													.toString(), namedClass(
													classReference, Object.class))));
						} else {
							((Map<Object, Object>) tObject).put(
									getJsonValue(entry.getKey()),
									getJsonValue(entry.getValue()));
						}
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else {
				tObject = toObject((JSONObject) object, clazz);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return tObject;
	}

	@SuppressWarnings("unchecked")
	private static <T> T parseJSONArray(JSONArray object, Field field) {
		T tObject;
		if (field == null) {
			tObject = (T) new ArrayList<Object>();
			for (Object obj : object) {
				try {
					if (JSONArray.class.isAssignableFrom(obj.getClass())) {
						((List<Object>) tObject)
								.add(parseJSONArray((JSONArray) obj, null));
					} else if (JSONObject.class.isAssignableFrom(obj.getClass())) {
						String classRef = ((JSONObject) obj).get("@Class")
								.toString();
						((List<Object>) tObject).add(toObject((JSONObject) obj,
								namedClass(classRef, Object.class)));
					} else {
						// A string, number or boolean carries no @Class: with no
						// field to name its type, it is kept as parsed.
						((List<Object>) tObject).add(getValue(
								null, Object.class, obj));
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (List.class.isAssignableFrom(field.getType())) {
			tObject = (T) new ArrayList<Object>();
			ParameterizedType listType = (ParameterizedType) field
					.getGenericType();
			Class<?> genericType = (Class<?>) listType
					.getActualTypeArguments()[0];
			for (Object obj : object) {
				try {
					if (JSONArray.class.isAssignableFrom(obj.getClass())) {
						((List<Object>) tObject)
								.add(parseJSONArray((JSONArray) obj, null));
					} else if (JSONObject.class.isAssignableFrom(obj.getClass())) {
						String classRef = ((JSONObject) obj).get("@Class")
								.toString();
						((List<Object>) tObject).add(toObject((JSONObject) obj,
								namedClass(classRef, genericType)));
					} else {
						((List<Object>) tObject)
								.add(getValue(null, genericType, obj));
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			tObject = null;
			if (field.getType().isArray()) {
				Class<T> arrayType = (Class<T>) field.getType()
						.getComponentType();
				tObject = (T) Array.newInstance(arrayType, object.size());
				for (int i = 0; i < object.size(); i++) {
					if (JSONArray.class.equals(object.get(i).getClass())
							|| JSONObject.class.equals(object.get(i).getClass())) {
						((T[]) tObject)[i] = (T) toObject(object.get(i)
								.toString(), field.getType()
								.getComponentType());
						continue;
					} else {
						try {
							Array.set(tObject, i, getValue(null, arrayType, object.get(i)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return tObject;

	}

	@SuppressWarnings("unchecked")
	public static <T> T toObject(final JSONObject jsonObject, final Class<T> clazz) {
		T tObject = null;
		System.out.println("clazz : " + clazz);
		try {
			String childClassReference = null;
			if (jsonObject.get("@Class") != null) {
				childClassReference = jsonObject.get("@Class").toString();
			}
			System.out.println("Parent clazz : " + clazz
					+ " - child className : " + childClassReference);
			if (childClassReference != null) {
				tObject = (T) namedClass(childClassReference, clazz).newInstance();
			}
			if (Modifier.isAbstract(clazz.getModifiers())
					&& childClassReference != null) {
				tObject = (T) namedClass(childClassReference, clazz).newInstance();
			} else if (childClassReference != null) {
				tObject = (T) namedClass(childClassReference, clazz).newInstance();
			} else {
				tObject = clazz.newInstance();
			}

			List<Field> fields = getFields(tObject.getClass());
			for (Field field : fields) {
				field.setAccessible(true);
				try {
					if (!Modifier.isTransient(field.getModifiers() )
							&& !Modifier.isStatic(field.getModifiers())) {
						Object o = jsonObject.get(field.getName());
						if (o != null) {
							setJsonValue(field, tObject, o);
						}
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return tObject;
	}

	/**
	 * This method converts the java object to a valid json object
	 * 
	 * @return the object in JSON format.
	 */
	private static Object getJsonValue(Object object) {
		Object jsonValue;
		if (object == null || isPrimitive(object.getClass())) {
			jsonValue = object;
		} else if (object.getClass().isEnum()
				|| String.class.equals(object.getClass())) {
			jsonValue = object.toString();
		} else if (object.getClass().isArray()) {
			jsonValue = new JSONArray();
			for (int i = 0; i < Array.getLength(object); i++) {
				((JSONArray) jsonValue).add(getJsonValue(Array.get(object, i)));
			}
		} else if (Collection.class.isAssignableFrom(object.getClass())) {
			jsonValue = new JSONArray();
			for (Object obj : (Collection<?>) object) {
				((JSONArray) jsonValue).add(getJsonValue(obj));
			}
		} else if (Map.class.isAssignableFrom(object.getClass())) {
			Object tObject = null;
			try {
				tObject = JSONObject.class.newInstance();
				Map<?, ?> map = (Map<?, ?>) object;
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					if (entry.getValue() != null
							&& JSONObject.class.equals(entry.getValue().getClass())
							&& ((JSONObject) entry.getValue()).get("@Class") != null) {
						String classReference = ((JSONObject) entry.getValue())
								.get("@Class").toString();
						((Map<Object, Object>) tObject).put(
								getJsonValue(entry.getKey()),
								namedClass(classReference, Object.class).cast(
										toObject(entry.getValue().toString(),
												namedClass(classReference, Object.class))));
					} else {
						((Map<Object, Object>) tObject).put(
								getJsonValue(entry.getKey()),
								getJsonValue(entry.getValue()));
					}
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			jsonValue = new JSONObject();
			// Convert the map object to the JSON Object.
			((JSONObject) jsonValue).putAll((Map<? extends Object, ? extends Object>) tObject);
		} else if (Date.class.isAssignableFrom(object.getClass())) {
			jsonValue = ((Date) object).getTime();
		} else {
			jsonValue = toJSONObject(object);
		}
		return jsonValue;
	}

	private static <T> Object getValue(Field field, Class<?> clss, Object o)
			throws Exception {
		// Values of types not handled below are returned unchanged
		Object object = o;

		if (field != null) {
			clss = field.getType();
		}
		if (clss.isEnum()) {
			object = Enum.valueOf((Class<Enum>) clss, o.toString());
		} else if (clss.equals(String.class)) {
			object = o;
		} else if (clss.equals(Short.class) || clss.equals(short.class)) {
			object = Short.parseShort(o.toString());
		} else if (clss.equals(Integer.class) || clss.equals(int.class)) {
			object = Integer.parseInt(o.toString());
		} else if (clss.equals(Long.class) || clss.equals(long.class)) {
			object = Long.parseLong(o.toString());
		} else if (clss.equals(Double.class) || clss.equals(double.class)) {
			object = Double.parseDouble(o.toString());
		} else if (clss.equals(Float.class) || clss.equals(float.class)) {
			object = Float.parseFloat(o.toString());
		} else if (clss.equals(Boolean.class) || clss.equals(boolean.class)) {
			if (o.toString().equalsIgnoreCase("true")) {
				object = true;
			} else {
				object = false;
			}
		} else if (Date.class.isAssignableFrom(clss)) {
			try {
				if (Timestamp.class.equals(clss)) {
					object = clss.cast(new Timestamp(Long.parseLong(o.toString())));
				} else if (java.sql.Date.class.equals(clss)) {
					object = clss.cast(new java.sql.Date(Long.parseLong(o.toString())));
				} else if (Date.class.equals(clss)) {
					object = clss.cast(new Date(Long.parseLong(o.toString())));
				} else {
					object = null;
				}
			} catch (Exception e) {
				System.err.println("JSONSerializer.setJsonValue - class : "
						+ clss + " - value : " + o.toString());
				e.printStackTrace();
				object = null;
			}
		}
		return object;
	}

	/**
	 * This method set the value in the given field of the object
	 * 
	 * @param field
	 *            Field to set the Value
	 * @param object
	 *            Object in Which the Field is part of
	 * @param o
	 *            value read from the json object
	 */

	@SuppressWarnings("unchecked")
	private static <T> void setJsonValue(final Field field,
			final Object object, final Object o) throws IllegalArgumentException,
			IllegalAccessException {

		if (JSONArray.class.isAssignableFrom(o.getClass())) {
			field.set(object, parseJSONArray((JSONArray) o, field));
		} else if (JSONObject.class.isAssignableFrom(o.getClass())) {
			if (Map.class.isAssignableFrom(o.getClass()) && Map.class.isAssignableFrom(field.getType())) {
				Object tObject = null;
				try {
					tObject = o.getClass().newInstance();
					Map<?, ?> map = (Map<?, ?>) o;
					for (Map.Entry<?, ?> entry : map.entrySet()) {
						if (entry.getValue() != null
								&& JSONObject.class.equals(entry.getValue().getClass())
								&& ((JSONObject) entry.getValue()).get("@Class") != null) {
							String classReference = ((JSONObject) entry
									.getValue()).get("@Class").toString();
							((Map<Object, Object>) tObject).put(
									getJsonValue(entry.getKey()),
									namedClass(classReference, Object.class).cast(
											toObject(entry.getValue()
													.toString(), namedClass(
													classReference, Object.class))));
						} else {
							((Map<Object, Object>) tObject).put(
									getJsonValue(entry.getKey()),
									getJsonValue(entry.getValue()));
						}
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				field.set(object, tObject);

			} else {
				field.set(object, toObject((JSONObject) o, field.getType()));
			}
		} else if (field.getType().isEnum()) {
			field.set(object, Enum.valueOf((Class<Enum>) field.getType(),
					o.toString()));
		} else if (field.getType().equals(String.class)) {
			field.set(object, o);
		} else if (field.getType().equals(short.class) || field.getType().equals(Short.class)) {
			field.set(object, Short.parseShort(o.toString()));
		} else if (field.getType().equals(int.class) || field.getType().equals(Integer.class)) {
			field.set(object, Integer.parseInt(o.toString()));
		} else if (field.getType().equals(long.class) || field.getType().equals(Long.class)) {
			field.set(object, Long.parseLong(o.toString()));
		} else if (field.getType().equals(double.class) || field.getType().equals(Double.class)) {
			field.set(object, Double.parseDouble(o.toString()));
		} else if (field.getType().equals(float.class) || field.getType().equals(Float.class)) {
			field.set(object, Float.parseFloat(o.toString()));
		} else if (field.getType().equals(boolean.class)) {
			if (o.toString().equalsIgnoreCase("false") || o.toString().equalsIgnoreCase("") ) {
				field.set(object, false);
			} else if (o.toString().equalsIgnoreCase("true")) {
				field.set(object, true);
			}
		} else if (Date.class.isAssignableFrom(field.getType())) {
			try {
				if (Timestamp.class.equals(field.getType())) {
					field.set(
							object,
							field.getType().cast(
									new Timestamp(Long.parseLong(o.toString()))));
				} else if (java.sql.Date.class.equals(field.getType())) {
					field.set(
							object,
							field.getType().cast(
									new java.sql.Date(Long.parseLong(o.toString()))));
				} else if (Date.class.equals(field.getType())) {
					field.set(
							object,
							field.getType().cast(
									new Date(Long.parseLong(o.toString()))));
				}
			} catch (Exception e) {
				System.err.println("JSONSerializer.setJsonValue - class : "
						+ field.getType() + " - value : " + o.toString());
				e.printStackTrace();
				field.set(object, null);
			}
		} else {
			field.set(object, o);
		}
	}

	/**
	 * Method to get the list of fields declared with in the java class
	 * including the fields inherited.
	 * 
	 * @param clazz
	 *            Class to get the fields declared with in the class.
	 * @return list of fields declared in the class and parent classes.
	 */
	private static List<Field> getFields(final Class<?> clazz) {
		ArrayList<Field> fields = new ArrayList<Field>();
		addFields(fields, clazz);
		return fields;
	}

	/**
	 * This method Append fields to the list
	 * 
	 * @param listFields
	 *            list of fields in which it needs to be added.
	 */
	private static void addFields(final ArrayList<Field> listFields,
			final Class<?> clazz) {
		if (Object.class.equals(clazz)) {
			return;
		}

		addFields(listFields, clazz.getSuperclass());

		listFields.addAll(Arrays.asList(clazz.getDeclaredFields()));
	}

	/**
	 * Utility method to check if the given class type is primitive or Number
	 * type
	 */
	private static boolean isPrimitive(Class<?> clazz) {
		return clazz.isPrimitive() || clazz == Double.class
				|| clazz == Float.class || clazz == Long.class
				|| clazz == Integer.class || clazz == Short.class
				|| clazz == Character.class || clazz == Byte.class
				|| clazz == Boolean.class;
	}

	/**
	 * The class a JSON "@Class" names, taken only when it is one of the app's own classes and the
	 * declared type or a subtype of it; any other name is refused as an unknown one. It is loaded
	 * without being initialised until then.
	 */
	private static Class<?> namedClass(final String className,
			final Class<?> declared) throws ClassNotFoundException {
		if (className.startsWith("com.renneren.")) {
			Class<?> named = Class.forName(className, false,
					JSONSerializer.class.getClassLoader());
			if (declared.isAssignableFrom(named)) {
				return named;
			}
		}
		throw new ClassNotFoundException(className);
	}

}
