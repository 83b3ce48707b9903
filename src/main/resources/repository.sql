-- Repository tables of the SSMDR, MDR and STR data sources (PostgreSQL).
-- DSR runs this script on the first connection to a data source when a table is missing;
-- every statement creates only what does not exist yet. It can also be run by hand:
--   psql -h 127.0.0.1 -U postgres -d datatoolkit -f src/main/resources/repository.sql

-- SSMDR: semi-structured formats and patterns
CREATE TABLE IF NOT EXISTS ssdformat ("SFID" serial PRIMARY KEY, name varchar, sid int);
CREATE TABLE IF NOT EXISTS pattern (pid serial PRIMARY KEY, name varchar, value varchar);
CREATE TABLE IF NOT EXISTS ssdpattern ("SPID" serial PRIMARY KEY, pid int);
CREATE TABLE IF NOT EXISTS "schemaObject_ssdPattern" ("SFID" int, obid int, "SPID" int, gno int);

-- MDR: models, constructs, construct schemes, properties, type hierarchies
CREATE TABLE IF NOT EXISTS model (mid serial PRIMARY KEY, name varchar NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS construct (cid serial PRIMARY KEY, mid int NOT NULL, name varchar NOT NULL,
    class int NOT NULL, is_root boolean NOT NULL);
CREATE TABLE IF NOT EXISTS construct_scheme (cid int NOT NULL, position int NOT NULL, type int NOT NULL,
    is_key boolean NOT NULL, hdm_type int NOT NULL, lower_bound int NOT NULL, upper_bound int NOT NULL,
    arg_cid int NOT NULL DEFAULT 0, PRIMARY KEY (cid, position));
-- cid 0 holds the properties of the model itself
CREATE TABLE IF NOT EXISTS construct_property (mid int NOT NULL, cid int NOT NULL, name varchar NOT NULL,
    int_value int, text_value varchar, PRIMARY KEY (mid, cid, name));
CREATE TABLE IF NOT EXISTS construct_constraint (cid int NOT NULL, name varchar NOT NULL,
    definition varchar NOT NULL, PRIMARY KEY (cid, name));
CREATE TABLE IF NOT EXISTS type_hierarchy (tid serial PRIMARY KEY, mid int NOT NULL,
    type_name varchar NOT NULL, parent_type varchar, hdm_type varchar, UNIQUE (mid, type_name));

-- STR: protocols and access methods
CREATE TABLE IF NOT EXISTS protocol (pid serial PRIMARY KEY, name varchar NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS accessmethod (amid serial PRIMARY KEY, sid int NOT NULL, pid int NOT NULL,
    url varchar, dbdriver varchar, username varchar, password varchar, wrapper varchar,
    awf_features int NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS accessmethod_property (amid int NOT NULL, key varchar NOT NULL, value varchar,
    PRIMARY KEY (amid, key));

-- STR: schemas, their objects (shared by the schemas a transformation leaves them in),
-- scheme elements, transformations
CREATE TABLE IF NOT EXISTS str_schema (sid serial PRIMARY KEY, name varchar NOT NULL UNIQUE,
    type int NOT NULL DEFAULT 1, fg_color int, bg_color int, txt_color int,
    xpos int NOT NULL DEFAULT 0, ypos int NOT NULL DEFAULT 0,
    lblxpos int NOT NULL DEFAULT 0, lblypos int NOT NULL DEFAULT 0);
-- tid: the object's type in the type hierarchy of its construct's model, 0 for none
CREATE TABLE IF NOT EXISTS str_object (obid serial PRIMARY KEY, sid int NOT NULL, cid int NOT NULL,
    tid int NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS str_schema_object (sid int NOT NULL, obid int NOT NULL,
    xpos int NOT NULL DEFAULT 0, ypos int NOT NULL DEFAULT 0,
    lblxpos int NOT NULL DEFAULT 0, lblypos int NOT NULL DEFAULT 0, PRIMARY KEY (sid, obid));
-- one element of a scheme: a name, or a reference to another object
CREATE TABLE IF NOT EXISTS str_scheme (obid int NOT NULL, position int NOT NULL, name varchar,
    ref_obid int, PRIMARY KEY (obid, position));
CREATE TABLE IF NOT EXISTS str_transformation (trid serial PRIMARY KEY, from_sid int NOT NULL,
    to_sid int NOT NULL, action int NOT NULL, from_obid int, to_obid int, function varchar,
    constraint_text varchar);
CREATE TABLE IF NOT EXISTS str_transformation_property (trid int NOT NULL, name varchar NOT NULL,
    value varchar, PRIMARY KEY (trid, name));
