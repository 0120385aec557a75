package com.nd.mybatis3.generator.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.mybatis.generator.api.GeneratedJavaFile;
import org.mybatis.generator.api.GeneratedXmlFile;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.codegen.mybatis3.IntrospectedTableMyBatis3Impl;
import org.mybatis.generator.config.CommentGeneratorConfiguration;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.Context;
import org.mybatis.generator.config.TableConfiguration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

public class SliceTablePluginTest {

	private static final Pattern STATEMENT = Pattern.compile("<(select|insert|update|delete) id=\"(\\w+)\"[^>]*>(.*?)</\\1>", Pattern.DOTALL);

	// 以 example/generatorConfig.xml 在进程内运行 MyBatis Generator, 返回文件名与生成内容
	private static Map<String, String> generate(Consumer<Context> change) throws Exception {
		List<String> warnings = new ArrayList<String>();
		Configuration config = new ConfigurationParser(warnings).parseConfiguration(new File("example/generatorConfig.xml"));
		change.accept(config.getContext("example"));
		MyBatisGenerator generator = new MyBatisGenerator(config, new DefaultShellCallback(true), warnings);
		generator.generate(null, null, null, false);
		Map<String, String> files = new HashMap<String, String>();
		for (GeneratedJavaFile file : generator.getGeneratedJavaFiles()) {
			files.put(file.getFileName(), file.getFormattedContent());
		}
		for (GeneratedXmlFile file : generator.getGeneratedXmlFiles()) {
			files.put(file.getFileName(), file.getFormattedContent());
		}
		return files;
	}

	private static Map<String, String> generate() throws Exception {
		return generate(context -> {
		});
	}

	private static Map<String, String> statements(String xml) {
		Map<String, String> statements = new HashMap<String, String>();
		Matcher matcher = STATEMENT.matcher(xml);
		while (matcher.find()) {
			statements.put(matcher.group(2), matcher.group(3));
		}
		return statements;
	}

	@Test
	public void everyStatementOfSlicedTableAddressesRuntimeName() throws Exception {
		Map<String, String> files = generate();
		String[][] tables = { { "DbPoint01Mapper.xml", "db_point_${", "db_point_01" },
				{ "TAccountLogMapper.xml", "${tableNamePrefix}_account_log", "t_account_log" } };
		for (String[] table : tables) {
			String xml = files.get(table[0]);
			assertFalse(table[0], xml.contains(table[2]));
			Map<String, String> statements = statements(xml);
			assertTrue(table[0], statements.size() >= 10);
			for (Map.Entry<String, String> statement : statements.entrySet()) {
				if (!statement.getKey().startsWith("updateByExample")) {
					assertTrue(statement.getKey(), statement.getValue().contains(table[1]));
				}
			}
		}
		assertTrue(files.get("DbPoint01Mapper.xml").contains("from db_point_${tableNameSuffix}"));
	}

	@Test
	public void exampleAndRecordClassesCarryTableNameProperty() throws Exception {
		Map<String, String> files = generate();
		String[][] classes = { { "DbPoint01Example.java", "Suffix" }, { "DbPoint01.java", "Suffix" },
				{ "DbPoint01WithBLOBs.java", "Suffix" }, { "TAccountLogExample.java", "Prefix" },
				{ "TAccountLog.java", "Prefix" } };
		for (String[] type : classes) {
			String java = files.get(type[0]);
			assertTrue(type[0], java.contains("private String tableName" + type[1] + ";"));
			assertTrue(type[0], java.contains("public String getTableName" + type[1] + "() {"));
			assertTrue(type[0], java.contains("public void setTableName" + type[1] + "(String tableName" + type[1] + ") {"));
		}
	}

	@Test
	public void updateByExampleChoosesTableFromRecordOrExample() throws Exception {
		String suffixChoice = "update <choose><when test=\"record.tableNameSuffix != null\">db_point_${record.tableNameSuffix}</when>"
				+ "<when test=\"example.tableNameSuffix != null\">db_point_${example.tableNameSuffix}</when>";
		String prefixChoice = "update <choose><when test=\"record.tableNamePrefix != null\">${record.tableNamePrefix}_account_log</when>"
				+ "<when test=\"example.tableNamePrefix != null\">${example.tableNamePrefix}_account_log</when>";
		String bothChoice = "update <choose><when test=\"record.tableNamePrefix != null\">${record.tableNamePrefix}_point_tag_${record.tableNameSuffix}</when>"
				+ "<when test=\"example.tableNamePrefix != null\">${example.tableNamePrefix}_point_tag_${example.tableNameSuffix}</when>"
				+ "<otherwise>_point_tag_</otherwise></choose>\n";
		for (final boolean suppressComments : new boolean[] { false, true }) {
			Map<String, String> files = generate(context -> {
				CommentGeneratorConfiguration comments = new CommentGeneratorConfiguration();
				comments.addProperty("suppressAllComments", String.valueOf(suppressComments));
				context.setCommentGeneratorConfiguration(comments);
			});
			Map<String, String> suffixed = statements(files.get("DbPoint01Mapper.xml"));
			Map<String, String> prefixed = statements(files.get("TAccountLogMapper.xml"));
			String[][] updates = { { suffixed.get("updateByExampleSelective"), suffixChoice },
					{ suffixed.get("updateByExample"), suffixChoice }, { suffixed.get("updateByExampleWithBLOBs"), suffixChoice },
					{ prefixed.get("updateByExample"), prefixChoice },
					{ statements(files.get("DbPointTag01Mapper.xml")).get("updateByExample"), bothChoice } };
			for (String[] update : updates) {
				String head = update[0].trim();
				if (!suppressComments) {
					assertTrue(head, head.matches("(?s)<!--\\s+WARNING - @mbg.generated[^<]*-->.*"));
					head = head.substring(head.indexOf("-->") + 3).trim();
				}
				assertTrue(head, head.startsWith(update[1]));
				assertEquals(head, head.indexOf("update "), head.lastIndexOf("update "));
			}
		}
	}

	@Test
	public void primaryKeyStatementsTakeTheRecord() throws Exception {
		Map<String, String> files = generate();
		String xml = files.get("DbPoint01Mapper.xml");
		assertTrue(xml.contains("<select id=\"selectByPrimaryKey\" parameterType=\"example.model.DbPoint01\""));
		assertTrue(xml.contains("<delete id=\"deleteByPrimaryKey\" parameterType=\"example.model.DbPoint01\""));
		String mapper = files.get("DbPoint01Mapper.java");
		assertTrue(mapper.contains("DbPoint01WithBLOBs selectByPrimaryKey(DbPoint01 record);"));
		assertTrue(mapper.contains("int deleteByPrimaryKey(DbPoint01 record);"));
		// 扁平模型的联合主键
		mapper = files.get("DbPointTag01Mapper.java");
		assertTrue(mapper.contains("DbPointTag01 selectByPrimaryKey(DbPointTag01 record);"));
		assertTrue(mapper.contains("int deleteByPrimaryKey(DbPointTag01 record);"));
	}

	@Test
	public void tableWithoutOrWithEmptySlicePropertyIsLeftAlone() throws Exception {
		for (final boolean emptyProperties : new boolean[] { false, true }) {
			Map<String, String> files = generate(context -> {
				for (TableConfiguration table : context.getTableConfigurations()) {
					if (emptyProperties && "db_user".equals(table.getTableName())) {
						table.addProperty("slicePrefix", "");
						table.addProperty("sliceSuffix", "");
					}
				}
			});
			String xml = files.get("DbUserMapper.xml");
			assertFalse(xml.contains("${tableName"));
			assertTrue(xml.contains("update db_user"));
			assertTrue(xml.contains("<select id=\"selectByPrimaryKey\" parameterType=\"java.lang.Integer\""));
			assertTrue(files.get("DbUserMapper.java").contains("int deleteByPrimaryKey(Integer id);"));
			assertFalse(files.get("DbUser.java").contains("tableName"));
			assertFalse(files.get("DbUserExample.java").contains("tableName"));
		}
	}

	private static String runtimeName(String tableName, String prefix, String suffix) {
		TableConfiguration config = new TableConfiguration(new Context(null));
		if (prefix != null) {
			config.addProperty("slicePrefix", prefix);
		}
		if (suffix != null) {
			config.addProperty("sliceSuffix", suffix);
		}
		IntrospectedTable table = new IntrospectedTableMyBatis3Impl();
		table.setTableConfiguration(config);
		table.setSqlMapFullyQualifiedRuntimeTableName(tableName);
		new SliceTablePlugin().initialized(table);
		return table.getFullyQualifiedTableNameAtRuntime();
	}

	@Test
	public void initializedBuildsRuntimeTableName() {
		// 仅前缀
		assertEquals("${tableNamePrefix}_account_log", runtimeName("t_account_log", "t_", null));
		assertEquals("${tableNamePrefix}_t_account_log", runtimeName("t_account_log", "t", null));
		assertEquals("${tableNamePrefix}_db_point_01", runtimeName("db_point_01", "t_", null));
		// 仅后缀
		assertEquals("data_archive_${tableNameSuffix}", runtimeName("data_archive_a", null, "_a"));
		assertEquals("db_point_01_${tableNameSuffix}", runtimeName("db_point_01", null, "01"));
		// 前后缀同时配置
		assertEquals("${tableNamePrefix}_point_${tableNameSuffix}", runtimeName("db_point_01", "db_", "_01"));
		assertEquals("${tableNamePrefix}_db_point_${tableNameSuffix}", runtimeName("db_point_01", "x", "_01"));
		assertEquals("${tableNamePrefix}_point_01_${tableNameSuffix}", runtimeName("db_point_01", "db_", "01"));
		assertEquals("${tableNamePrefix}_db_point_01_${tableNameSuffix}", runtimeName("db_point_01", "db", "01"));
	}
}
