/*
 * Adds a JavaBean-style property to a generated class: a private field, plus a getter and a setter
 * written as source body lines that share the field's name and type.
 */
package com.nd.mybatis3.generator.plugins;

import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.JavaVisibility;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;
import org.mybatis.generator.config.Context;
import org.mybatis.generator.internal.util.JavaBeansUtil;

public class PluginUtils {

	// 为生成类添加 private 属性及 public getter / setter
	public static void addProperty(String name, FullyQualifiedJavaType type, TopLevelClass topLevelClass,
			Context context, String tableName) {
		Field field = new Field(name, type);
		field.setVisibility(JavaVisibility.PRIVATE);
		topLevelClass.addField(field);

		// The getter name comes from both the name and the type, so tableNameSuffix of type String
		// yields getTableNameSuffix.
		Method getter = new Method(JavaBeansUtil.getGetterMethodName(name, type));
		getter.setVisibility(JavaVisibility.PUBLIC);
		getter.setReturnType(type);
		getter.addBodyLine("return " + name + ";");
		topLevelClass.addMethod(getter);

		Method setter = new Method(JavaBeansUtil.getSetterMethodName(name));
		setter.setVisibility(JavaVisibility.PUBLIC);
		setter.addParameter(new Parameter(type, name));
		// The "this." prefix is needed because the parameter has the same name as the field and
		// would otherwise shadow it.
		setter.addBodyLine("this." + name + " = " + name + ";");
		topLevelClass.addMethod(setter);
	}
}
