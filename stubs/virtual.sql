CREATE TABLE customer (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(50));
INSERT INTO customer (name) VALUES ('Virtual Vera');
INSERT INTO customer (name) VALUES ('Virtual Victor');
INSERT INTO customer (name) VALUES ('Virtual Violet');
