/*
 * Shows the two helpers in use: it prints each line of the text file named by the first argument
 * with a running number, then prints what ClassInfo reports for the class named by the second
 * argument.
 */
package option.gad.core;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import option.gad.core.io.FileIOUtil;
import option.gad.core.util.ClassInfo;
import option.gad.core.util.Closure;

/**
 * 使用例: テキストファイルの各行に番号を付けて表示し、クラスの情報を表示する
 * 
 * 引数: テキストファイル クラス名
 */
public class Example {

	public static void main(String[] args) throws ClassNotFoundException {

		// A one-element array lets the anonymous handler bump the count, since it can only capture
		// final locals.
		final int[] lineNumber = { 0 };
		FileIOUtil.readText(new File(args[0]), "UTF-8", new Closure<String, Boolean>() {
			public Boolean execute(String line) {
				System.out.println(++lineNumber[0] + ": " + line);
				return true;
			}
		});

		ClassInfo info = new ClassInfo(Class.forName(args[1]));
		System.out.println("superclass: " + info.getSuperclass());
		System.out.println("interfaces: " + info.getInterfaces());
		for (Field field : info.getFields()) {
			System.out.println("field: " + field.getName());
		}
		for (Method method : info.getMethods()) {
			System.out.println("method: " + method.getName());
		}
		for (Constructor<?> constructor : info.getConstructors()) {
			System.out.println("constructor: " + constructor);
		}

	}

}
