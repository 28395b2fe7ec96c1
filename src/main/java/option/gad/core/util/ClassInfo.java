/*
 * Caches reflection data about one class, loading each kind lazily on first request: interfaces,
 * annotations, constructors, methods, fields, and the classes bound to fields whose type is a type
 * variable. Constructors, methods and fields go into maps keyed by TypeInfo records, which hold a
 * kind tag, the Java name, an optional Reflectable alias and the parameter types. Each map has a
 * key list and a value list that the getters scan or return. A lookup matches the requested name
 * against the Java name or the alias and matches parameter types by assignability, keeping the
 * last hit. Generic-class resolution scans the loaded field map, so fields are always loaded
 * first.
 */
package option.gad.core.util;

import com.kt.annotation.Reflectable;
import com.kt.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 対象オブジェクトに対して付加的な情報を保持する
 */
public class ClassInfo {

	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog(ClassInfo.class);

	/**
	 * The described class. Every lazy loader reads it, so it must be non-null for any getter other
	 * than getType.
	 */
	private Class<?> type;

	/**
	 * Holds the component type once initArrayType runs, and stays null when the class is not an
	 * array.
	 */
	private Class<?> arrayType;

	private Class<?> superclass;

	/**
	 * The two sets remove duplicates before their lists are filled; an empty set is what marks the
	 * data as not yet loaded.
	 */
	private LinkedHashSet<Class<?>> interfaceSet;

	private LinkedHashSet<Annotation> annotationSet;

	/**
	 * TypeInfo does not override equals or hashCode, so these maps are keyed by identity; entries
	 * are found by scanning the matching key list rather than by get with a new key.
	 */
	private LinkedHashMap<TypeInfo, Constructor<?>> constructorMap;

	private LinkedHashMap<TypeInfo, Method> methodMap;

	private LinkedHashMap<TypeInfo, Field> fieldMap;

	private LinkedHashMap<TypeInfo, Class<?>> genericsClassMap;

	private CopyOnWriteArrayList<Class<?>> genericParameterTypeList;

	private CopyOnWriteArrayList<Class<?>> interfaceList;

	private CopyOnWriteArrayList<Annotation> annotationList;

	/**
	 * Each key list and value list copies its map's keySet and values in insertion order when the
	 * map is loaded, and getters hand these lists out directly.
	 */
	private CopyOnWriteArrayList<TypeInfo> constructorKeyList;

	private CopyOnWriteArrayList<Constructor<?>> constructorList;

	private CopyOnWriteArrayList<TypeInfo> methodKeyList;

	private CopyOnWriteArrayList<Method> methodList;

	private CopyOnWriteArrayList<TypeInfo> fieldKeyList;

	private CopyOnWriteArrayList<Field> fieldList;

	private CopyOnWriteArrayList<TypeInfo> genericsClassKeyList;

	private CopyOnWriteArrayList<Class<?>> genericsClassList;

	/**
	 * Only the class is stored here; no reflection runs until a getter needs it.
	 */
	public ClassInfo(Class<?> clazz) {

		// ************************** メンバの初期化
		type = null;
		arrayType = null;
		superclass = null;

		interfaceSet = new LinkedHashSet<Class<?>>();
		annotationSet = new LinkedHashSet<Annotation>();

		constructorMap = new LinkedHashMap<TypeInfo, Constructor<?>>();
		methodMap = new LinkedHashMap<TypeInfo, Method>();
		fieldMap = new LinkedHashMap<TypeInfo, Field>();
		genericsClassMap = new LinkedHashMap<TypeInfo, Class<?>>();

		genericParameterTypeList = new CopyOnWriteArrayList<Class<?>>();
		interfaceList = new CopyOnWriteArrayList<Class<?>>();
		annotationList = new CopyOnWriteArrayList<Annotation>();
		constructorKeyList = new CopyOnWriteArrayList<TypeInfo>();
		constructorList = new CopyOnWriteArrayList<Constructor<?>>();
		methodKeyList = new CopyOnWriteArrayList<TypeInfo>();
		methodList = new CopyOnWriteArrayList<Method>();
		fieldKeyList = new CopyOnWriteArrayList<TypeInfo>();
		fieldList = new CopyOnWriteArrayList<Field>();
		genericsClassKeyList = new CopyOnWriteArrayList<TypeInfo>();
		genericsClassList = new CopyOnWriteArrayList<Class<?>>();

		// ************************** 基本情報の初期化
		this.type = clazz;

	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * Returns null for any type that is not an array.
	 */
	public Class<?> getArrayType() {

		// 情報の初期化
		initArrayType();

		return arrayType;

	}

	public Collection<Class<?>> getGenericParameterTypes() {

		// The empty list doubles as the not-loaded flag, so a class with no generic interface
		// arguments is scanned again on every call.
		if (genericParameterTypeList.isEmpty()) {
			// Only type arguments of directly implemented generic interfaces are collected. A
			// parameterized argument gives its raw type, and any other argument that is not a
			// plain Class, such as a type variable, gives null.
			for (Type genericInterface : type.getGenericInterfaces()) {
				if (genericInterface instanceof ParameterizedType) {
					ParameterizedType pt = (ParameterizedType) genericInterface;
					for (Type typeArgument : pt.getActualTypeArguments()) {
						if (typeArgument instanceof ParameterizedType) {
							typeArgument = ((ParameterizedType) typeArgument).getRawType();
						}
						genericParameterTypeList.add(typeArgument instanceof Class<?> ? (Class<?>) typeArgument : null);
					}
				}
			}
		}

		return genericParameterTypeList;

	}

	public Class<?> getSuperclass() {

		// Object, interfaces and primitives have no superclass, so for them the query repeats on
		// each call and null is returned.
		if (superclass == null) {
			superclass = type.getSuperclass();
		}

		return superclass;

	}

	public Collection<Class<?>> getInterfaces() {

		// Class.getInterfaces returns only interfaces declared directly on this type, not those of
		// its superclasses.
		if (interfaceSet.isEmpty()) {
			for (Class<?> interfaceTemp : type.getInterfaces()) {
				interfaceSet.add(interfaceTemp);
			}
			interfaceList.addAll(interfaceSet);
		}

		return interfaceList;

	}

	public Collection<Annotation> getAnnotations() {

		// Annotations are gathered from the whole superclass chain, parents first; equal
		// annotations collapse in the set.
		if (annotationSet.isEmpty()) {
			annotationSet.addAll(collectAnnotations(type));
			annotationList.addAll(annotationSet);
		}

		return annotationList;

	}

	public Constructor<?> getConstructor(Class<?>... parameterTypes) {

		// 情報の初期化
		loadConstructors();

		Constructor<?> constructor = null;

		// There is no break, so the last matching key wins. Because matching is by assignability,
		// asking for (String) also matches a constructor taking (Object).
		for (TypeInfo key : constructorKeyList) {
			if (matchesWithParams(key, "constructor", null, parameterTypes)) {
				constructor = constructorMap().get(key);
			}
		}

		return constructor;

	}

	public Collection<Constructor<?>> getConstructors() {

		// 情報の初期化
		loadConstructors();

		return constructorList;

	}

	public Method getMethod(String methodName, Class<?>... parameterTypes) {

		// An empty name returns null before any reflection is done.
		if (StringUtil.isEmpty(methodName)) {
			return null;
		}

		// 情報の初期化
		loadMethods();

		Method method = null;

		// Keys run from superclass methods down to the class's own, so an override is found last
		// and wins: with B extends A and both declaring foo(), getMethod("foo") returns B's foo.
		// When two overloads both accept the arguments, the one later in getDeclaredMethods order
		// is returned, and that order is unspecified.
		for (TypeInfo key : methodKeyList) {
			if (matchesWithParams(key, "method", methodName, parameterTypes)) {
				method = methodMap().get(key);
			}
		}

		return method;

	}

	public Collection<Method> getMethods() {

		// 情報の初期化
		loadMethods();

		return methodList;

	}

	public Field getField(String fieldName) {

		if (StringUtil.isEmpty(fieldName)) {
			return null;
		}

		// 情報の初期化
		loadFields();

		Field field = null;

		// Superclass fields come first, so a subclass field hiding one of the same name wins. A
		// field can also be found by its Reflectable name.
		for (TypeInfo key : fieldKeyList) {
			if (matchesKey(key, "field", fieldName)) {
				field = fieldMap().get(key);
			}
		}

		return field;

	}

	public Collection<Field> getFields() {

		// 情報の初期化
		loadFields();

		return fieldList;

	}

	public Class<?> getGenericsClass(String name) {

		if (StringUtil.isEmpty(name)) {
			return null;
		}

		// 情報の初期化
		loadGenericsClasses();

		Class<?> genericClass = null;

		// The value can be null when no subclass binds the type variable, so a null result does
		// not prove the field is absent.
		for (TypeInfo key : genericsClassKeyList) {
			if (matchesKey(key, "generics_class", name)) {
				genericClass = genericsClassMap().get(key);
			}
		}

		return genericClass;

	}

	public Collection<Class<?>> getGenericsClasses() {

		loadGenericsClasses();

		return genericsClassList;

	}

	/**
	 * コンストラクタの存在チェック
	 * 
	 * @param parameterTypes
	 * @return 存在すればtrue
	 */
	public boolean existConstructor(Class<?>... parameterTypes) {

		if (getConstructor(parameterTypes) != null) {
			return true;
		}

		return false;

	}

	/**
	 * メソッドの存在チェック
	 * 
	 * @param methodName
	 * @param parameterTypes
	 * @return 存在すればtrue
	 */
	public boolean existMethod(String methodName, Class<?>... parameterTypes) {

		if (getMethod(methodName, parameterTypes) != null) {
			return true;
		}
		return false;

	}

	/**
	 * フィールドの存在チェック
	 * 
	 * @param fieldName
	 * @return 存在すればtrue
	 */
	public boolean existField(String fieldName) {

		if (getField(fieldName) != null) {
			return true;
		}

		return false;

	}

	private LinkedHashMap<TypeInfo, Field> fieldMap() {

		loadFields();

		return fieldMap;

	}

	/**
	 * Calling it again changes nothing once the component type is set.
	 */
	public void initArrayType() {

		if (arrayType == null && type.isArray()) {
			// The component type: String for String[], int for int[], String[] for String[][].
			arrayType = type.getComponentType();
		}

	}

	/**
	 * Recurses up to the root class so that parent annotations come before the class's own in the
	 * returned set.
	 */
	private Set<Annotation> collectAnnotations(Class<?> clazz) {

		Set<Annotation> annotationSet = new LinkedHashSet<Annotation>();

		if (clazz == null) {
			return annotationSet;
		}

		// 親情報の取得
		if (clazz.getSuperclass() != null) {
			annotationSet.addAll(collectAnnotations(clazz.getSuperclass()));
		}

		// 自身の情報を取得
		for (Annotation annotation : clazz.getAnnotations()) {
			annotationSet.add(annotation);
		}

		return annotationSet;

	}

	private void loadConstructors() {

		// Interfaces, primitives and arrays have no declared constructors, so for them this loads
		// again on every call, adding nothing.
		if (!constructorMap().isEmpty()) {
			return;
		}

		// ************************** コンストラクタ
		constructorMap().putAll(declaredConstructorMap(type));

		// 情報の設定
		constructorKeyList.addAll(constructorMap().keySet());
		constructorList.addAll(constructorMap().values());

	}

	private LinkedHashMap<TypeInfo, Constructor<?>> constructorMap() {

		return constructorMap;

	}

	private Map<TypeInfo, Constructor<?>> declaredConstructorMap(Class<?> clazz) {

		Map<TypeInfo, Constructor<?>> constructorMap = new LinkedHashMap<TypeInfo, Constructor<?>>();

		if (clazz == null) {
			return constructorMap;
		}

		// 自身の情報を取得（コンストラクタは継承されないため親は見ない）
		for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
			// Constructor keys carry no name, and getConstructor looks them up with a null name,
			// so only the kind tag and parameter types tell them apart.
			constructorMap.put(
					newTypeInfo("constructor", null, null, constructor.getParameterTypes()),
					constructor);
		}

		return constructorMap;

	}

	private void loadMethods() {

		// Any class map ends up non-empty because Object's methods are included; an interface with
		// no methods is reloaded on each call.
		if (!methodMap().isEmpty()) {
			return;
		}

		// ************************** メソッド
		methodMap().putAll(declaredMethodMap(type));

		// 情報の設定
		methodKeyList.addAll(methodMap().keySet());
		methodList.addAll(methodMap().values());

	}

	private LinkedHashMap<TypeInfo, Method> methodMap() {

		return methodMap;

	}

	/**
	 * Collects every declared method, private and static included, from the root superclass down;
	 * identity keys keep both an overridden method and its override.
	 */
	private Map<TypeInfo, Method> declaredMethodMap(Class<?> clazz) {

		Map<TypeInfo, Method> methodMap = new LinkedHashMap<TypeInfo, Method>();

		if (clazz == null) {
			return methodMap;
		}

		// 親情報の取得
		if (clazz.getSuperclass() != null) {
			methodMap.putAll(declaredMethodMap(clazz.getSuperclass()));
		}

		// 自身の情報を取得
		for (Method method : clazz.getDeclaredMethods()) {
			// アノテーションの情報を取得
			Reflectable reflectable = method.getAnnotation(Reflectable.class);
			// アノテーション名
			String reflectName = null;
			// A Reflectable name becomes an alias that getMethod and getField accept in place of
			// the Java name.
			if (reflectable != null) {
				reflectName = reflectable.name();
			}
			// メソッドの情報を登録
			methodMap.put(newTypeInfo("method",
					method.getName(), reflectName, method.getParameterTypes()), method);
		}

		return methodMap;

	}

	private void loadFields() {

		// Fields carry no parameter types; their keys get an empty array from the omitted varargs.
		if (!fieldMap.isEmpty()) {
			return;
		}

		// ************************** フィールド
		fieldMap.putAll(declaredFieldMap(type));

		// 情報の設定
		fieldKeyList.addAll(fieldMap.keySet());
		fieldList.addAll(fieldMap.values());

	}

	private Map<TypeInfo, Field> declaredFieldMap(Class<?> clazz) {

		Map<TypeInfo, Field> fieldMap = new LinkedHashMap<TypeInfo, Field>();

		if (clazz == null) {
			return fieldMap;
		}

		// 親情報の取得
		if (clazz.getSuperclass() != null) {
			fieldMap.putAll(declaredFieldMap(clazz.getSuperclass()));
		}

		// 自身の情報を取得
		for (Field field : clazz.getDeclaredFields()) {
			// アノテーション情報の取得
			Reflectable reflectable = field.getAnnotation(Reflectable.class);
			// アノテーション名
			String reflectName = null;
			if (reflectable != null) {
				reflectName = reflectable.name();
			}
			// フィールドの情報を登録
			fieldMap.put(newTypeInfo("field", field.getName(),
					reflectName), field);
		}

		return fieldMap;

	}

	/**
	 * The field map must be filled first because the generic classes are worked out from its
	 * entries.
	 */
	private void loadGenericsClasses() {

		if (!genericsClassMap().isEmpty()) {
			return;
		}

		// フィールド情報のロード
		loadFields();

		// ************************** ジェネリック指定先
		genericsClassMap().putAll(genericsClassMap(type, fieldMap()));

		// 情報の設定
		genericsClassKeyList.addAll(genericsClassMap().keySet());
		genericsClassList.addAll(genericsClassMap().values());

	}

	private LinkedHashMap<TypeInfo, Class<?>> genericsClassMap() {

		return genericsClassMap;

	}

	/**
	 * Only fields typed by a bare type variable get an entry. For Box<T> with field T value and
	 * IntBox extends Box<Integer>, ClassInfo(IntBox) maps "value" to Integer.class.
	 */
	private Map<TypeInfo, Class<?>> genericsClassMap(Class<?> clazz,
			LinkedHashMap<TypeInfo, Field> fieldMap) {

		Map<TypeInfo, Class<?>> genericsClassMap = new LinkedHashMap<TypeInfo, Class<?>>();

		if (clazz == null) {
			return genericsClassMap;
		}

		for (Map.Entry<TypeInfo, Field> fieldEntry : fieldMap.entrySet()) {
			// アノテーション情報の取得
			Reflectable reflectable = fieldEntry.getValue().getAnnotation(
					Reflectable.class);
			// アノテーション名
			String reflectName = null;
			if (reflectable != null) {
				reflectName = reflectable.name();
			}
			// フィールドの情報を登録
			Type fieldType = fieldEntry.getValue().getGenericType();
			if (fieldType instanceof TypeVariable<?>) {
				TypeVariable<?> tv = (TypeVariable<?>) fieldType;
				TypeInfo typeInfo = newTypeInfo("generics_class", fieldEntry.getValue().getName(),
						reflectName);
				String typeName = tv.getName();

				// 継承されたクラスのフィールド型（テンプレート）
				Class<?> genericsClass = null;
				// The walk starts at the class whose direct superclass declares the field. The
				// path records the classes below it, so a type variable passed through an
				// intermediate generic class can be looked up one level further down; the null
				// at its bottom ends the walk when no class binds the variable.
				Stack<Class<?>> path = new Stack<Class<?>>();
				path.push(null);
				Class<?> start = clazz;
				// For Leaf extends Mid<String> and Mid<U> extends Box<U>, the walk pushes Leaf and
				// stops at Mid, whose superclass Box declares the field.
				while (start.getSuperclass() != null
						&& start.getSuperclass() != fieldEntry.getValue().getDeclaringClass()) {
					path.push(start);
					start = start.getSuperclass();
				}
				// If the field is declared on the described class itself, the walk runs up to the
				// root, so nothing can bind the variable and the value stays null.
				if (start.getSuperclass() != null) {
					genericsClass = resolveGenericClass(start, typeName, path);
				}

				genericsClassMap.put(typeInfo, genericsClass);
			}
		}

		return genericsClassMap;

	}

	/**
	 * Starting at a class and the variable name in its superclass, it reads the matching type
	 * argument of the class's generic superclass. A concrete class is returned; a type variable
	 * moves one class down the path under the new name. With the Leaf example: Mid extends Box<U>
	 * gives U, pop gives Leaf, and Leaf extends Mid<String> gives String.
	 */
	@SuppressWarnings("unchecked")
	private <T> Class<T> resolveGenericClass(final Class<?> clazz,
			String typeName, final Stack<Class<?>> path) {

		Class<?> pathHead = clazz;
		while (pathHead != null) {
			// 親
			Class<?> superClass = pathHead.getSuperclass();
			// 親がnullの場合
			if (superClass == null) {
				break;
			}
			// 親クラスのTypeVariable
			TypeVariable<?>[] typeParameters = superClass.getTypeParameters();
			// 親が型を持たない場合、なにもできない
			if (typeParameters.length == 0) {
				// A superclass without type parameters cannot bind the named variable.
				return null;
			}
			int index = 0;
			boolean found = false;
			for (TypeVariable<?> t : typeParameters) {
				if (typeName.equals(t.getName())) {
					found = true;
					break;
				}
				index++;
			}
			// インデックスが見つからない場合、なにもできない
			if (!found) {
				return null;
			}
			// A raw superclass, such as "extends A" without a type argument, binds nothing.
			if (!(pathHead.getGenericSuperclass() instanceof ParameterizedType)) {
				return null;
			}
			ParameterizedType superClassTemplate = (ParameterizedType) pathHead
					.getGenericSuperclass();
			// The argument position matches the parameter position: for Map<K, V>, looking up "V"
			// reads index 1.
			Type actualType = superClassTemplate.getActualTypeArguments()[index];
			if (actualType instanceof Class<?>) {
				return (Class<T>) actualType;
			} else if (actualType instanceof TypeVariable<?>) {
				TypeVariable<?> typeVariable = (TypeVariable<?>) actualType;
				// Popping the null at the bottom of the path ends the loop, and null is returned.
				pathHead = path.pop();
				typeName = typeVariable.getName();
			} else if (actualType instanceof ParameterizedType) {
				final ParameterizedType pt = (ParameterizedType) actualType;
				// 生の型を返す
				return (Class<T>) pt.getRawType();
			} else {
				// Reached for any other kind of type argument, such as a generic array like T[].
				throw new IllegalArgumentException("予期せぬ型 : "
						+ actualType.toString() + " ("
						+ actualType.getClass() + ")");
			}
		}
		return null;

	}

	/**
	 * Leaving out paramTypes gives an empty array, not null, which matchesWithParams treats as
	 * zero parameters.
	 */
	private TypeInfo newTypeInfo(String type, String name,
			String reflectName, Class<?>... paramTypes) {

		TypeInfo info = new TypeInfo();

		info.type = type;
		info.name = name;
		info.reflectName = reflectName;
		info.paramTypes = paramTypes;

		return info;

	}

	/**
	 * The kind tags must match exactly, and the requested name may equal either the key's Java
	 * name or its Reflectable alias.
	 */
	private static boolean matchesKey(TypeInfo key, String type, String name) {

		String _type = StringUtil.emptyToZeroString(type);
		String _name = StringUtil.emptyToZeroString(name);

		String _key_type = StringUtil.emptyToZeroString(key.type);
		String _key_name = StringUtil.emptyToZeroString(key.name);
		String _key_reflectName = StringUtil.emptyToZeroString(key.reflectName);

		// タイプが一致しない場合
		if (!_key_type.equals(_type)) {
			return false;
		}

		// 名前が一致しない場合
		if (!(_key_name.equals(_name) || _key_reflectName.equals(_name))) {
			return false;
		}

		return true;

	}

	/**
	 * キーがマッチするかを判定する。
	 * 
	 * @param key
	 * @param type
	 * @param name
	 * @param parameterTypes
	 * @return マッチすればtrue
	 */
	private boolean matchesWithParams(TypeInfo key, String type, String name,
			Class<?>[] parameterTypes) {

		if (matchesKey(key, type, name) == false) {
			return false;
		}

		Class<?>[] key_paramTypes = key.paramTypes;

		// 同値判定
		boolean isEqual = false;
		// A null argument array never matches a key with an array, even an empty one.
		if (key_paramTypes == null && parameterTypes == null) {
			isEqual = true;
		} else if (key_paramTypes == null && parameterTypes != null) {
			isEqual = false;
		} else if (key_paramTypes != null && parameterTypes == null) {
			isEqual = false;
		} else if (key_paramTypes.length != parameterTypes.length) {
			isEqual = false;
		} else if (key_paramTypes.length == 0 && parameterTypes.length == 0) {
			isEqual = true;
		} else {
			isEqual = true;
			for (int index = 0; index < key_paramTypes.length; ++index) {
				// Each declared parameter type must accept the given one: a (CharSequence) key
				// matches String.class, but a (String) key does not match CharSequence.class. An
				// int parameter needs int.class, since int.class does not accept Integer.class.
				if (key_paramTypes[index].isAssignableFrom(parameterTypes[index]) == false) {
					isEqual = false;
					break;
				}
			}
		}

		// 同じではない場合はfalse
		if (isEqual == false) {
			return false;
		}

		return true;

	}

	/**
	 * Identity-compared lookup key: two records with equal fields stay separate entries in a map.
	 */
	private final class TypeInfo {
		public String type;
		public String name;
		public String reflectName;
		public Class<?>[] paramTypes;
	}

}
