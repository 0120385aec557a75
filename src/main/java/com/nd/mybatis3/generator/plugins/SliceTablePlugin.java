/*
 * Adapts MyBatis Generator output to split tables. It acts only on tables whose slicePrefix or
 * sliceSuffix property is non-empty. In initialized, the SQL map runtime table name is rewritten
 * to hold ${tableNamePrefix} and/or ${tableNameSuffix} placeholders. The example, base record and
 * BLOB record classes each gain String properties with those names, so callers can supply the name
 * parts. Primary-key select and delete switch from the key to the base record, so the placeholders
 * can be resolved from it. The update-by-example statements get choose blocks that take the name
 * parts from the record or the example.
 */
package com.nd.mybatis3.generator.plugins;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Pattern;

import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.Interface;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Element;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;

public class SliceTablePlugin extends PluginAdapter {

	// 表名前缀配置 key
	private static final String PREFIX_VALUE = "slicePrefix";
	// 表名后缀配置 key
	private static final String SUFFIX_VALUE = "sliceSuffix";
	// 表名后缀替换参数名称, 此名称必须与 Mapper.xml 中动态设置参数名称一致
	private static final String SUFFIX_FIELD = "tableNameSuffix";
	// 表名前缀替换参数名称, 此名称必须与 Mapper.xml 中动态设置参数名称一致
	private static final String PREFIX_FIELD = "tableNamePrefix";

	/**
	 * Type of the name-part properties that the three model hooks add.
	 */
	private static final FullyQualifiedJavaType STRING_TYPE = new FullyQualifiedJavaType("java.lang.String");

	private static final String UNDERLINE = "_";
	/**
	 * Placeholder text for SQL. MyBatis substitutes ${tableNameSuffix} literally from the
	 * parameter object, so db_point_${tableNameSuffix} with suffix 01 runs as db_point_01.
	 */
	private static final String SUFFIX = UNDERLINE + "${tableNameSuffix}";
	private static final String PREFIX = "${tableNamePrefix}" + UNDERLINE;

	/**
	 * Attribute rewritten on the primary-key SQL map elements.
	 */
	private static final String SQL_MAP_PARAMETER_TYPE = "parameterType";

	public SliceTablePlugin() {
		super();
	}

	/**
	 * Accepts every configuration; whether a table is split is decided per table by needPartition.
	 */
	public boolean validate(List<String> warnings) {
		return true;
	}

	/**
	 * org table( db_point ) sql table( db_point_${tableNameSuffix} )
	 */
	@Override
	public void initialized(IntrospectedTable introspectedTable) {
		// Tables with neither property keep the runtime names the generator computed.
		if (needPartition(introspectedTable)) {
			// 原始表名（数据库真实查询表名）
			String tableName = introspectedTable.getFullyQualifiedTableNameAtRuntime();
			// 获取前后缀配置
			String prefix = introspectedTable.getTableConfigurationProperty(PREFIX_VALUE);
			String suffix = introspectedTable.getTableConfigurationProperty(SUFFIX_VALUE);
			String newTableName = null;
			// 分析前后缀配置
			if (prefix != null && !"".equals(prefix) && suffix != null && !"".equals(suffix)) {
				// A configured value that contains the underscore is treated as part of the real
				// name and cut off, because the placeholder takes its place. For example, prefix
				// org_ on table org_account_log leaves account_log.
				if (prefix.contains(UNDERLINE)) { // 包含分隔符
					// The prefix is stripped once from the start of the name, the suffix once from
					// its end.
					newTableName = tableName.replaceFirst("^" + Pattern.quote(prefix), "");
				}
				if (suffix.contains(UNDERLINE)) { // 包含分隔符
					if (newTableName != null)
						newTableName = newTableName.replaceFirst(Pattern.quote(suffix) + "$", "");
					else
						newTableName = tableName.replaceFirst(Pattern.quote(suffix) + "$", "");
				}
				// Neither value has an underscore, so the full name is kept. If only one has an
				// underscore, the stripping above has already set newTableName.
				if (!prefix.contains(UNDERLINE) && !suffix.contains(UNDERLINE)) {
					newTableName = tableName;
				}

				// The placeholders bring their own underscores, so account_log becomes
				// ${tableNamePrefix}_account_log_${tableNameSuffix}.
				newTableName = PREFIX + newTableName + SUFFIX;
			} else if (prefix != null && !"".equals(prefix)) {
				if (prefix.contains(UNDERLINE)) { // 包含分隔符
					newTableName = tableName.replaceFirst("^" + Pattern.quote(prefix), "");
				} else {
					newTableName = tableName;
				}
				newTableName = PREFIX + newTableName;
			} else if (suffix != null && !"".equals(suffix)) {
				if (suffix.contains(UNDERLINE)) { // 包含分隔符
					newTableName = tableName.replaceFirst(Pattern.quote(suffix) + "$", "");
				} else {
					newTableName = tableName;
				}
				newTableName = newTableName + SUFFIX;
			}
			// The plain and aliased SQL map runtime names both get the same placeholder form.
			introspectedTable.setSqlMapAliasedFullyQualifiedRuntimeTableName(newTableName);
			introspectedTable.setSqlMapFullyQualifiedRuntimeTableName(newTableName);
		}
	}

	/**
	 * Example 实现分表元数据
	 */
	@Override
	public boolean modelExampleClassGenerated(TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {

		// One String property is added for each configured part. The real table name is passed to
		// PluginUtils.addProperty along with it.
		if (needPartition(introspectedTable)) {
			// 原始表名（数据库真实查询表名）
			String tableName = introspectedTable.getFullyQualifiedTableNameAtRuntime();
			// 获取前后缀配置
			String prefix = introspectedTable.getTableConfigurationProperty(PREFIX_VALUE);
			String suffix = introspectedTable.getTableConfigurationProperty(SUFFIX_VALUE);
			if (prefix != null && !"".equals(prefix)) {
				PluginUtils.addProperty(PREFIX_FIELD, STRING_TYPE, topLevelClass, this.getContext(), tableName);
			}
			if (suffix != null && !"".equals(suffix)) {
				PluginUtils.addProperty(SUFFIX_FIELD, STRING_TYPE, topLevelClass, this.getContext(), tableName);
			}
		}
		// Returning true keeps the class in the generated output.
		return true;
	}

	/**
	 * 查询结果 实现分表元数据
	 */
	@Override
	public boolean modelBaseRecordClassGenerated(TopLevelClass topLevelClass,
			IntrospectedTable introspectedTable) {

		// The base record gets the same properties. It replaces the key as the parameter of the
		// primary-key statements, so those statements can read the name parts from it.
		if (needPartition(introspectedTable)) {
			// 原始表名（数据库真实查询表名）
			String tableName = introspectedTable.getFullyQualifiedTableNameAtRuntime();
			// 获取前后缀配置
			String prefix = introspectedTable.getTableConfigurationProperty(PREFIX_VALUE);
			String suffix = introspectedTable.getTableConfigurationProperty(SUFFIX_VALUE);

			if (prefix != null && !"".equals(prefix)) {
				PluginUtils.addProperty(PREFIX_FIELD, STRING_TYPE, topLevelClass, this.getContext(), tableName);
			}
			if (suffix != null && !"".equals(suffix)) {
				PluginUtils.addProperty(SUFFIX_FIELD, STRING_TYPE, topLevelClass, this.getContext(), tableName);
			}
		}
		return true;
	}

	/**
	 * BLOBs 实现分表元数据
	 */
	@Override
	public boolean modelRecordWithBLOBsClassGenerated(TopLevelClass topLevelClass,
			IntrospectedTable introspectedTable) {

		// The same two properties are added to the record class with BLOBs.
		if (needPartition(introspectedTable)) {
			// 原始表名（数据库真实查询表名）
			String tableName = introspectedTable.getFullyQualifiedTableNameAtRuntime();
			// 获取前后缀配置
			String prefix = introspectedTable.getTableConfigurationProperty(PREFIX_VALUE);
			String suffix = introspectedTable.getTableConfigurationProperty(SUFFIX_VALUE);

			if (prefix != null && !"".equals(prefix)) {
				PluginUtils.addProperty(PREFIX_FIELD, STRING_TYPE, topLevelClass, this.getContext(), tableName);
			}
			if (suffix != null && !"".equals(suffix)) {
				PluginUtils.addProperty(SUFFIX_FIELD, STRING_TYPE, topLevelClass, this.getContext(), tableName);
			}
		}

		return true;
	}

	/**
	 * All three update-by-example variants share one rewrite of the update head that names the
	 * table.
	 */
	@Override
	public boolean sqlMapUpdateByExampleSelectiveElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		return dynamicTableName(element, introspectedTable);
	}

	@Override
	public boolean sqlMapUpdateByExampleWithoutBLOBsElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		return dynamicTableName(element, introspectedTable);
	}

	@Override
	public boolean sqlMapUpdateByExampleWithBLOBsElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		return dynamicTableName(element, introspectedTable);
	}

	/**
	 * Both key statements get the base record as parameterType, to match the client methods
	 * changed below.
	 */
	@Override
	public boolean sqlMapSelectByPrimaryKeyElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		return replaceParamType(element, introspectedTable);
	}

	@Override
	public boolean sqlMapDeleteByPrimaryKeyElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		return replaceParamType(element, introspectedTable);
	}

	/**
	 * The interface method must agree with the XML: a single parameter named record, of the base
	 * record type.
	 */
	@Override
	public boolean clientSelectByPrimaryKeyMethodGenerated(Method method, Interface interfaze,
			IntrospectedTable introspectedTable) {
		return replaceParamType(method, introspectedTable);
	}

	@Override
	public boolean clientDeleteByPrimaryKeyMethodGenerated(Method method, Interface interfaze,
			IntrospectedTable introspectedTable) {
		return replaceParamType(method, introspectedTable);
	}

	/*********************************************************************
	 * 
	 * 内部方法
	 * 
	 * 
	 *********************************************************************/
	// 只有配置对应前缀或者后缀, 才启用分表插件
	protected static boolean needPartition(IntrospectedTable introspectedTable) {
		// A property set to the empty string counts as absent.
		String slicePrefix = introspectedTable.getTableConfigurationProperty(PREFIX_VALUE);
		String sliceSuffix = introspectedTable.getTableConfigurationProperty(SUFFIX_VALUE);
		return (slicePrefix != null && !"".equals(slicePrefix)) || (sliceSuffix != null && !"".equals(sliceSuffix));
	}

	/**
	 * Lowercases the first word, then upper-cases the first letter of each later word and
	 * lowercases the rest. For example, {"DB", "POINT", "id"} gives dbPointId. It needs at least
	 * one entry, and every later entry must be non-empty, or substring(0, 1) throws.
	 */
	private static String camelcase(String[] names) {
		StringBuilder builder = new StringBuilder(names[0].toLowerCase());
		for (int i = 1; i < names.length; i++) {
			builder.append(names[i].substring(0, 1).toUpperCase());
			if (names[i].length() > 1) {
				builder.append(names[i].substring(1, names[i].length()).toLowerCase());
			}
		}
		return builder.toString();
	}

	// 通过反射把主键参数替换为 record 记录类型参数
	private boolean replaceParamType(Method method, IntrospectedTable introspectedTable) {

		// Expects at least one parameter, because subList(1, size) on an empty list throws.
		if (needPartition(introspectedTable)) {
			// The parameter is renamed to "record" and retyped to the base record class, so the
			// table name properties travel with the key. A flat model with a composite key has one
			// annotated parameter per key column; the record holds them all, so only the first is
			// kept, without its @Param annotation.
			method.getParameters().subList(1, method.getParameters().size()).clear();
			// Only one parameter remains after the clear, so this body runs once.
			for (Parameter param : method.getParameters()) {
				param.getAnnotations().clear();
				// Reflection failures are only printed to standard error. The method still returns
				// true, and the parameter may keep its old name or type.
				try {
					String classType = introspectedTable.getBaseRecordType();

					// The private fields are written by reflection. getDeclaredField looks only at
					// the runtime class and not its superclasses, so an instance of a subclass
					// lands in a catch.
					Field name = param.getClass().getDeclaredField("name");
					name.setAccessible(true);
					name.set(param, "record");

					Field aType = param.getClass().getDeclaredField("type");
					aType.setAccessible(true);
					aType.set(param, new FullyQualifiedJavaType(classType));
				} catch (NoSuchFieldException e) {
					System.err.println("replace parameter type error" + e);
				} catch (IllegalAccessException e) {
					System.err.println("replace parameter type error" + e);
				}

			}
		}
		// Always true, so the method stays in the generated interface.
		return true;
	}

	private boolean replaceParamType(XmlElement element, IntrospectedTable introspectedTable) {

		if (needPartition(introspectedTable)) {
			// Only the value of parameterType changes, for example from a Long key type to the
			// base record class name. Other attributes stay as they are.
			for (Attribute attribute : element.getAttributes()) {
				if (SQL_MAP_PARAMETER_TYPE.equals(attribute.getName())) {
					try {
						String classType = introspectedTable.getBaseRecordType();
						Field value = attribute.getClass().getDeclaredField("value");
						value.setAccessible(true);
						value.set(attribute, classType);
					} catch (NoSuchFieldException e) {
						System.err.println("replace parameter type error" + e);
					} catch (IllegalAccessException e) {
						System.err.println("replace parameter type error" + e);
					}
				}
			}
		}
		return true;
	}

	private boolean dynamicTableName(XmlElement element, IntrospectedTable introspectedTable) {
		if (needPartition(introspectedTable)) {
			// The head is the text element that starts with "update "; the comment lines that the
			// comment generator puts before it stay as they are. Its text is replaced wholesale
			// with "update " plus the choose blocks.
			TextElement sqlhead = null;
			for (Element child : element.getElements()) {
				// Only the first text element that starts with "update " is used.
				if (child instanceof TextElement && ((TextElement) child).getContent().startsWith("update ")) {
					sqlhead = (TextElement) child;
					break;
				}
			}
			try {
				// 原始表名（数据库真实查询表名）
				String dynamicTableName = introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime();
				// 生成动态表名
				String prefix = introspectedTable.getTableConfigurationProperty(PREFIX_VALUE);
				String suffix = introspectedTable.getTableConfigurationProperty(SUFFIX_VALUE);

				// needPartition guarantees that one of the two branches runs, so sfx is never
				// empty when it is written.
				String sfx = "";
				if (prefix != null && !"".equals(prefix)) {
					// The name is the runtime name set in initialized. For a prefix, the base name is
					// the text after the first underscore, e.g. "${tableNamePrefix}_account_log" gives
					// "account_log". With a suffix as well, the base name ends with its placeholder,
					// which each branch takes from the same object as the prefix; MyBatis joins two
					// choose blocks with a space, so the suffix block below is skipped.
					String baseName = dynamicTableName.substring(dynamicTableName.indexOf(UNDERLINE) + 1, dynamicTableName.length());
					sfx = sfx + "<choose>";

					sfx = sfx + "<when test=\"record." + PREFIX_FIELD + " != null\">${record.tableNamePrefix}" + UNDERLINE + baseName.replace(SUFFIX, UNDERLINE + "${record." + SUFFIX_FIELD + "}") + "</when>";
					sfx = sfx + "<when test=\"example." + PREFIX_FIELD + " != null\">${example.tableNamePrefix}" + UNDERLINE + baseName.replace(SUFFIX, UNDERLINE + "${example." + SUFFIX_FIELD + "}") + "</when>";
					// This fallback applies when neither object carries a prefix. The name then
					// starts with the underscore, and any suffix placeholder collapses to an
					// underscore, giving _account_log_.
					sfx = sfx + "<otherwise>" + UNDERLINE + baseName.replace(SUFFIX, UNDERLINE) + "</otherwise>";

					sfx = sfx + "</choose>";
				} else if (suffix != null && !"".equals(suffix)) {
					// For a suffix, the base name is the text before the last underscore, e.g.
					// "db_point_${tableNameSuffix}" gives "db_point"; the runtime name always holds
					// that underscore.
					String baseName = dynamicTableName.substring(0, dynamicTableName.lastIndexOf(UNDERLINE));

					sfx = sfx + "<choose>";

					sfx = sfx + "<when test=\"record." + SUFFIX_FIELD + " != null\">" + baseName + UNDERLINE + "${record." + SUFFIX_FIELD + "}</when>";
					sfx = sfx + "<when test=\"example." + SUFFIX_FIELD + " != null\">" + baseName + UNDERLINE + "${example." + SUFFIX_FIELD + "}</when>";
					// When neither object carries a suffix, the name falls back to the base name,
					// a bare underscore and a space, e.g. db_point_ followed by a space.
					sfx = sfx + "<otherwise>" + baseName + UNDERLINE + " </otherwise>";

					sfx = sfx + "</choose>";
				}
				// The head text is replaced in place by reflection, so the elements after it keep
				// their order.
				Field content = sqlhead.getClass().getDeclaredField("content");
				content.setAccessible(true);
				content.set(sqlhead, "update " + sfx);
			} catch (NoSuchFieldException e) {
				System.err.println("generate dynamic table name error" + e);
			} catch (IllegalAccessException e) {
				System.err.println("generate dynamic table name error" + e);
			}
		}
		// Always true, so the update element is still written to the SQL map even when the rewrite
		// failed.
		return true;
	}
}
