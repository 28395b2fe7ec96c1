/*
 * Tests of ClassInfo on small nested classes. Parent and Child supply overriding, hiding,
 * Reflectable aliases and a Mark on each level. A through E, Raw and Holder bind type variables
 * across one or two levels or leave them open. Lookups that match nothing should give null or
 * false, not exceptions.
 */
package option.gad.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.kt.annotation.Reflectable;

class ClassInfoTest {

	/**
	 * Runtime retention lets reflection read Mark; its value tells which class an annotation came
	 * from.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@interface Mark {
		String value();
	}

	@Mark("parent")
	static class Parent {
		String name;
		@Reflectable(name = "alias")
		int count;

		String greet() {
			return "parent";
		}

		@Reflectable(name = "shout")
		String call(Object o) {
			return "call";
		}
	}

	@Mark("child")
	static class Child extends Parent implements Comparable<String> {
		String name;

		Child() {
		}

		Child(CharSequence text) {
		}

		@Override
		String greet() {
			return "child";
		}

		public int compareTo(String o) {
			return 0;
		}
	}

	/**
	 * Later tests resolve X through subclasses: D binds it to Integer directly, C through B's U.
	 */
	static class A<X> {
		X v;
	}

	static class B<U> extends A<U> {
	}

	static class C extends B<String> {
	}

	/**
	 * C2 passes its own V on, so C2 alone leaves X open while D2 binds it to String.
	 */
	static class C2<V> extends B<V> {
	}

	static class D2 extends C2<String> {
	}

	static class D extends A<Integer> {
	}

	static class E extends A<List<String>> {
	}

	@SuppressWarnings("rawtypes")
	static class Raw extends A {
	}

	interface Pair<K, V> {
	}

	/**
	 * Holder binds Pair's K to its own open T and V to List<String>.
	 */
	static class Holder<T> implements Pair<T, List<String>> {
	}

	@Test
	void relations() {
		ClassInfo info = new ClassInfo(Child.class);
		assertEquals(Child.class, info.getType());
		assertEquals(Parent.class, info.getSuperclass());
		assertEquals(Arrays.asList(Comparable.class), new ArrayList<Class<?>>(info.getInterfaces()));
		// String comes from the Comparable<String> type argument.
		assertEquals(Arrays.asList(String.class), new ArrayList<Class<?>>(info.getGenericParameterTypes()));
		assertEquals(String.class, new ClassInfo(String[].class).getArrayType());
		assertEquals(int.class, new ClassInfo(int[].class).getArrayType());
		// Only one array level is removed: String[][] gives String[].
		assertEquals(String[].class, new ClassInfo(String[][].class).getArrayType());
		// The open T becomes null in its slot and List<String> becomes the raw List.
		assertEquals(Arrays.asList(null, List.class), new ArrayList<Class<?>>(new ClassInfo(Holder.class).getGenericParameterTypes()));
	}

	@Test
	void annotationsOfClassAndSuperclasses() {
		List<String> values = new ArrayList<String>();
		for (Annotation annotation : new ClassInfo(Child.class).getAnnotations()) {
			values.add(((Mark) annotation).value());
		}
		// Superclass annotations are expected first, then the class's own.
		assertEquals(Arrays.asList("parent", "child"), values);
	}

	@Test
	void constructors() throws Exception {
		ClassInfo info = new ClassInfo(Child.class);
		// A String argument finds the CharSequence constructor, since String is assignable to it.
		assertEquals(Child.class.getDeclaredConstructor(CharSequence.class), info.getConstructor(String.class));
		// Only Child's own two constructors count, not Parent's default one.
		assertEquals(2, info.getConstructors().size());
		assertTrue(info.existConstructor());
	}

	@Test
	void methodsByNameAndReflectableName() throws Exception {
		ClassInfo info = new ClassInfo(Child.class);
		assertEquals(Parent.class.getDeclaredMethod("call", Object.class), info.getMethod("call", Object.class));
		// The Reflectable name shout finds call, and a String argument fits its Object parameter.
		assertEquals(Parent.class.getDeclaredMethod("call", Object.class), info.getMethod("shout", String.class));
		assertTrue(info.getMethods().contains(Child.class.getDeclaredMethod("compareTo", String.class)));
		assertTrue(info.existMethod("shout", Object.class));
	}

	@Test
	void fieldsByNameAndReflectableName() throws Exception {
		ClassInfo info = new ClassInfo(Child.class);
		assertEquals(Parent.class.getDeclaredField("count"), info.getField("count"));
		assertEquals(Parent.class.getDeclaredField("count"), info.getField("alias"));
		assertTrue(info.getFields().contains(Parent.class.getDeclaredField("name")));
		assertTrue(info.existField("alias"));
	}

	@Test
	void genericsClassBoundBySubclass() {
		assertEquals(Integer.class, new ClassInfo(D.class).getGenericsClass("v"));
		assertEquals(String.class, new ClassInfo(C.class).getGenericsClass("v"));
		assertEquals(String.class, new ClassInfo(D2.class).getGenericsClass("v"));
		assertEquals(List.class, new ClassInfo(E.class).getGenericsClass("v"));
		assertEquals(Arrays.asList(Integer.class), new ArrayList<Class<?>>(new ClassInfo(D.class).getGenericsClasses()));
	}

	@Test
	void genericsClassUnboundIsNull() {
		assertNull(new ClassInfo(A.class).getGenericsClass("v"));
		assertNull(new ClassInfo(C2.class).getGenericsClass("v"));
		// Raw extends A without type arguments, so nothing binds X.
		assertNull(new ClassInfo(Raw.class).getGenericsClass("v"));
	}

	@Test
	void subclassOverridesAndHides() throws Exception {
		ClassInfo info = new ClassInfo(Child.class);
		// Child's overriding greet and hiding name win over Parent's members of the same name.
		assertEquals(Child.class.getDeclaredMethod("greet"), info.getMethod("greet"));
		assertEquals(Child.class.getDeclaredField("name"), info.getField("name"));
	}

	@Test
	void mismatchesGiveNullAndFalse() {
		ClassInfo info = new ClassInfo(Child.class);
		// Integer is not assignable to CharSequence, and the other constructor takes no arguments.
		assertNull(info.getConstructor(Integer.class));
		// No call method takes two parameters, so the count mismatch gives false.
		assertFalse(info.existMethod("call", Object.class, int.class));
		assertFalse(info.existField("missing"));
	}

	@Test
	void emptyOrNullNameGivesNull() {
		ClassInfo info = new ClassInfo(C.class);
		// Empty and null names are both expected to give null from every lookup.
		for (String name : new String[] { "", null }) {
			assertNull(info.getMethod(name));
			assertNull(info.getField(name));
			assertNull(info.getGenericsClass(name));
		}
	}

}
