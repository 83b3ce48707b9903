-- First source of the matching example: staff and their departments.
DROP TABLE IF EXISTS staff;
DROP TABLE IF EXISTS dept;
CREATE TABLE dept (code varchar(10) PRIMARY KEY, title varchar(40));
CREATE TABLE staff (id integer PRIMARY KEY, name varchar(40), salary integer, dept varchar(10));
INSERT INTO dept VALUES ('d1','Sales'),('d2','Research'),('d3','Accounts'),('d4','Legal');
INSERT INTO staff VALUES
 (1,'Ann Lee',31000,'d1'),(2,'Bob Stone',28500,'d2'),(3,'Cy Ward',40200,'d1'),(4,'Di Hart',35500,'d3'),
 (5,'Ed King',29900,'d2'),(6,'Flo Grant',45100,'d4'),(7,'Gus Reed',38700,'d3'),(8,'Hal Moss',33300,'d1');
