/*
 * Maps SOAP objects to and from Java objects whose public fields mirror the remote property names.
 * The SoapObject constructor walks every public field by reflection and builds nested stubs and
 * arrays through createStub. createStub calls the subclass's SoapObject constructor, so the walk
 * recurses down the tree. setPrimitiveValue parses scalar fields from their text. ToSoapObject
 * goes the other way, naming each element from StubRegistry. Any subclass that can appear nested
 * needs a public SoapObject constructor, and StubRegistry needs an entry for it.
 */
package com.telraren.remote.stubs;

import com.telraren.core.StringArraySerializer;
import com.telraren.core.Utility;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;

import org.kobjects.isodate.IsoDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public abstract class StubBase {

	/**
	 * Leaves every field at its default for objects built locally.
	 */
	public StubBase() {
	};

	// Fills the public fields by name from the SOAP response via reflection
	public StubBase(SoapObject soapObject) {
		// A null source leaves every field at its default, so a nested call with a null child
		// yields an empty stub.
		if (soapObject == null) {
			return;
		}

		// getFields also returns public fields inherited from superclasses, so subclasses receive
		// those fields as well.
		final Field[] fields = getClass().getFields();
		for (int i = 0; i < fields.length; i++) {

			final Class<?> type = fields[i].getType();
			final String name = fields[i].getName();

			// Arrays of stubs are filled only when the property exists; other array types, such as
			// String[], are not read here and keep their value.
			if (type.isArray()) {
				if (StubBase.class.isAssignableFrom(type.getComponentType()) && soapObject.hasProperty(name)) {
					final SoapObject array = (SoapObject) soapObject.getProperty(name);
					final ArrayList<StubBase> newElements = new ArrayList<StubBase>();
					final Class<?> elementClass = type.getComponentType();
					// Each child element becomes one stub; children that fail to construct are
					// left out, so the array can be shorter than the element count.
					for (int j = 0; j < array.getPropertyCount(); j++) {
						final StubBase obj = createStub(elementClass, (SoapObject) array.getProperty(j));
						if (obj != null) {
							newElements.add(obj);
						}
					}
					// Array.newInstance gives the field's exact element type, such as Operation[],
					// which a plain Object[] could not be assigned to.
					final Object[] newArray = (Object[]) Array.newInstance(elementClass, newElements.size());
					for (int j = 0; j < newElements.size(); j++) {
						Array.set(newArray, j, newElements.get(j));
					}

					setArrayValue(fields[i], newArray);
				}
			} else if (StubBase.class.isAssignableFrom(type)) {
				if (soapObject.hasProperty(name)) {
					final StubBase so = createStub(type, (SoapObject) soapObject.getProperty(name));
					setTypedValue(fields[i], so);
				}
			} else {
				if (soapObject.hasProperty(name)) {
					final Object property = soapObject.getProperty(name);
					// A nested object arriving for a non-stub field, such as one declared as
					// Object, is resolved by its element name through the registry.
					if (property instanceof SoapObject) {
						// A nested element with this text form is skipped, and the field keeps its
						// current value.
						if (property.toString().equals("anyType{}")) {
							continue;
						}

						final SoapObject nestedObject = (SoapObject) property;

						final String objectTypeName = nestedObject.getName();
						final Class<?> objectClass = StubRegistry.instance()
								.getClass(objectTypeName);
						if (objectClass == null) {
							// Drops the seven-character ArrayOf prefix, so ArrayOfpOperation
							// resolves as pOperation.
							if (objectTypeName.startsWith("ArrayOf")) {
								final String newClassName = objectTypeName.substring(7);
								Class<?> newClazz = StubRegistry.instance()
										.getClass(newClassName);
								// Registered remote names start with a lower-case "p"
								if (newClazz == null && newClassName.startsWith("P")) {
									// ArrayOfPOperation becomes POperation, which is not
									// registered, and is then retried as pOperation.
									newClazz = StubRegistry.instance()
											.getClass(newClassName.substring(0, 1)
													.toLowerCase() + newClassName.substring(1));
								}
								final ArrayList<StubBase> newElements = new ArrayList<StubBase>();
								for (int j = 0; j < nestedObject.getPropertyCount(); j++) {
									final StubBase obj = createStub(newClazz, (SoapObject) nestedObject.getProperty(j));
									if (obj != null) {
										newElements.add(obj);
									}
								}
								final Object[] newArray = (Object[]) Array.newInstance(newClazz, newElements.size());
								for (int j = 0; j < newElements.size(); j++) {
									Array.set(newArray, j, newElements.get(j));
								}

								setArrayValue(fields[i], newArray);
							} else {
								// An unregistered name without the ArrayOf prefix leaves the field
								// untouched.
								continue;
							}
						} else if (StubBase.class.isAssignableFrom(objectClass)) {
							final StubBase so = createStub(objectClass, nestedObject);
							setTypedValue(fields[i], so);
						}
					} else {
						// Plain text properties are converted according to the field's declared
						// type.
						setPrimitiveValue(fields[i], soapObject.getPrimitiveProperty(name));
					}
					continue;
				}
			}
		}
	}

	/**
	 * Filled on the first getFields call and reused by every later ToSoapObject call on this
	 * object.
	 */
	private Field[] fields = null;

	protected Field[] getFields() {
		if (fields == null) {
			fields = getClass().getFields();
		}
		return fields;
	}

	/**
	 * Converts the SOAP text to the field's declared type. A null value, an unparseable number, an
	 * unknown enum constant or any reflection error leaves the field unchanged. Unlisted types get
	 * the raw string, which only succeeds for fields that can hold a String.
	 */
	protected void setPrimitiveValue(Field field, Object value) {
		if (value == null) {
			return;
		}

		final Class<?> type = field.getType();
		try {
			final String typeName = type.getCanonicalName();
			final String val = value.toString();
			if (typeName.equals("int")) {
				field.setInt(this, Integer.valueOf(val));
			} else if (typeName.equals("boolean")) {
				field.set(this, Boolean.valueOf(val));
			} else if (typeName.equals("java.lang.String")) {
				field.set(this, val);
			} else if (typeName.equals("java.util.Date")) {
				// A date text shorter than 19 characters throws inside getDate before its try, and
				// that is caught below, leaving the field unchanged.
				field.set(this, getDate(val));
			} else if (typeName.equals("float")) {
				field.set(this, Float.valueOf(val));
			} else if (typeName.equals("double")) {
				field.set(this, Double.valueOf(val));
			} else if (type.isEnum()) {
				try {
					field.set(this, Enum.valueOf((Class<Enum>) type, val));
				} catch (final Exception e) {

				}
			} else {
				field.set(this, val);
			}

			System.out.println(field.getName());
		} catch (final Throwable e) {

		}
	}

	/**
	 * A null stub, such as one createStub could not build, leaves the field as it was; other
	 * failures are printed and also leave it unchanged.
	 */
	protected void setTypedValue(Field field, Object value) {
		if (value == null) {
			return;
		}

		try {
			field.setAccessible(true);
			field.set(this, value);
			System.out.println(field.getName());
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null array leaves the field as it was; failures are printed and leave it unchanged.
	 */
	protected void setArrayValue(Field field, Object[] value) {
		if (value == null) {
			return;
		}

		try {
			field.setAccessible(true);
			field.set(this, value);
			System.out.println(field.getName());
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires a public constructor that takes a SoapObject; a missing constructor or a failure
	 * inside it is printed and returns null, which the callers skip.
	 */
	protected StubBase createStub(Class<?> theClass, SoapObject so) {
		StubBase obj = null;

		try {
			obj = (StubBase) theClass.getConstructor(SoapObject.class)
					.newInstance(so);
			System.out.println("Object: " + obj.toString());
		} catch (final InstantiationException e) {
			System.out.println(e);
		} catch (final IllegalAccessException e) {
			System.out.println(e);
		} catch (final IllegalArgumentException e) {
			System.out.println(e);
		} catch (final InvocationTargetException e) {
			System.out.println(e);
		} catch (final NoSuchMethodException e) {
			System.out.println(e);
		}

		return obj;
	}

	/**
	 * Keeps the yyyy-MM-ddTHH:mm:ss part and drops any fractional seconds or zone suffix; a parse
	 * failure returns null, which setPrimitiveValue then stores.
	 */
	private static Date getDate(String soapDate) {
		final String longDate = soapDate.substring(0, 19);
		try {
			return IsoDate.stringToDate(longDate, IsoDate.DATE_TIME);
		} catch (final Throwable e) {
			return null;
		}
	}

	/**
	 * Fields holding null are left out, while primitive fields always appear, so an int 0 is sent.
	 * Reflection read errors are thrown to the caller instead of being caught.
	 */
	public SoapObject ToSoapObject() throws IllegalAccessException {
		final SoapObject soapObject = new SoapObject("http://webservice.example/", StubRegistry.instance()
				.get(getClass()));

		final Field[] fields = getFields();
		for (int i = 0; i < fields.length; i++) {
			final Class<?> type = fields[i].getType();
			final String name = fields[i].getName();
			if (type.isArray()) {
				final Class<?> elementType = type.getComponentType();
				if (StubBase.class.isAssignableFrom(elementType)) {
					final Object array = fields[i].get(this);
					if (array != null) {
						// A stub array becomes a wrapper element named after the field, with one
						// child per non-null element.
						final SoapObject arraySO = new SoapObject("http://webservice.example/", name);
						for (int j = 0; j < Array.getLength(array); j++) {
							final StubBase obj = (StubBase) Array.get(array, j);
							if (obj != null) {
								arraySO.addSoapObject(obj.ToSoapObject());
							}
						}
						soapObject.addSoapObject(arraySO);
					}
					continue;
				} else if (String.class.isAssignableFrom(elementType)) {
					final String[] arr = (String[]) fields[i].get(this);
					// An empty string array is left out, the same as a null one.
					if (arr != null && arr.length > 0) {
						final StringArraySerializer serializer = new StringArraySerializer();
						final PropertyInfo propertyInfo = serializer.ToPropertyInfo(name, arr);
						soapObject.addProperty(propertyInfo);
					}
					continue;
				} else {
					// Arrays of any other element type are not written.
					continue;
				}
			} else if (StubBase.class.isAssignableFrom(type)) {
				final StubBase obj = (StubBase) fields[i].get(this);
				if (obj != null) {
					soapObject.addProperty(name, obj.ToSoapObject());
				}
				continue;
			} else {
				final Object prop = fields[i].get(this);
				if (prop != null) {
					if (prop instanceof Float) {
						// Float values are sent as a Double parsed from their text, so 1.5f goes
						// out as 1.5.
						soapObject.addProperty(name, Double.valueOf(prop.toString()));
					} else if (prop instanceof java.util.Date) {
						// Dates go out through Utility.toGMTDateTime, and enums go out as their
						// toString text.
						soapObject.addProperty(name, Utility.toGMTDateTime((java.util.Date) prop));
					} else if (prop.getClass().isEnum()) {
						soapObject.addProperty(name, prop.toString());
					} else {
						soapObject.addProperty(name, prop);
					}
				}
			}
		}

		return soapObject;

	}

}
