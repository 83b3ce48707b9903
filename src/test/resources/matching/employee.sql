-- Second source of the matching example: employees and departments, overlapping the first.
DROP TABLE IF EXISTS employee;
DROP TABLE IF EXISTS department;
CREATE TABLE department (code varchar(10) PRIMARY KEY, title varchar(40), city varchar(30));
CREATE TABLE employee (id integer PRIMARY KEY, name varchar(40), salary integer, dept varchar(10));
INSERT INTO department VALUES ('d3','Accounts','Leeds'),('d4','Legal','York'),('d5','Support','Hull'),('d6','Stores','Leeds');
INSERT INTO employee VALUES
 (5,'Ed King',29900,'d5'),(6,'Flo Grant',45100,'d4'),(7,'Gus Reed',38700,'d3'),(8,'Hal Moss',33300,'d6'),
 (9,'Ivy Pope',41800,'d3'),(10,'Jo Nash',27600,'d5'),(11,'Kim Cole',36400,'d4'),(12,'Lu Bell',30500,'d6');
