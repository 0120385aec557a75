CREATE TABLE db_point_01 (
	id INT PRIMARY KEY,
	name VARCHAR(64),
	content CLOB,
	remark CLOB
);

CREATE TABLE t_account_log (
	id INT PRIMARY KEY,
	amount DECIMAL(12, 2)
);

CREATE TABLE db_point_tag_01 (
	point_id INT,
	tag VARCHAR(32),
	weight INT,
	PRIMARY KEY (point_id, tag)
);

CREATE TABLE db_user (
	id INT PRIMARY KEY,
	name VARCHAR(64)
);
