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
-- the HDM model every other model is translated to: node <<name,type>> (the type is
-- no key), edge <<name,node,node>>, constraint <<type,object,...>> (construct classes 1 nodal,
-- 3 link, 4 constraint; scheme types 1 node name, 2 label, 4 edge name, 3 reference, 9 constraint;
-- upper bound 0 means any number)
DO $$
DECLARE m int; n int; e int; c int;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM model WHERE name = 'hdm') THEN
        INSERT INTO model(name) VALUES ('hdm') RETURNING mid INTO m;
        INSERT INTO construct(mid, name, class, is_root) VALUES (m, 'node', 1, true) RETURNING cid INTO n;
        INSERT INTO construct(mid, name, class, is_root) VALUES (m, 'edge', 3, false) RETURNING cid INTO e;
        INSERT INTO construct(mid, name, class, is_root) VALUES (m, 'constraint', 4, false) RETURNING cid INTO c;
        INSERT INTO construct_scheme VALUES (n, 1, 1, true, 1, 1, 1, 0), (n, 2, 2, false, 2, 0, 1, 0),
            (e, 1, 4, true, 4, 1, 1, 0),
            (e, 2, 3, true, 3, 1, 1, n), (e, 3, 3, true, 3, 1, 1, n), (c, 1, 9, true, 9, 1, 1, 0),
            (c, 2, 3, true, 3, 1, 0, n);
    END IF;
END
$$;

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

-- STR: the query planner's k-queries (keyword query graphs), their k-nodes and k-edges, the
-- ranked mappings found for each k-edge, and where (peer, schema) the mapped objects are.
-- Rows are inserted by position (QueryPlannerResult), so the column order matters.
CREATE TABLE IF NOT EXISTS m_kquery (kqid int NOT NULL, pname varchar NOT NULL, PRIMARY KEY (kqid, pname));
CREATE TABLE IF NOT EXISTS m_kquerydef (kqid int NOT NULL, pname varchar NOT NULL, definition varchar);
CREATE SEQUENCE IF NOT EXISTS knid_seq;
CREATE TABLE IF NOT EXISTS m_knode (rid int PRIMARY KEY DEFAULT nextval('knid_seq'), knid bigint NOT NULL,
    ndata varchar, kqid int NOT NULL, pname varchar, krange varchar);
CREATE SEQUENCE IF NOT EXISTS keid_seq;
CREATE TABLE IF NOT EXISTS m_kedge (rid int PRIMARY KEY DEFAULT nextval('keid_seq'), keid bigint NOT NULL,
    sknid int NOT NULL, tknid int NOT NULL, kqid int NOT NULL, pname varchar);
CREATE SEQUENCE IF NOT EXISTS mapping_seq;
CREATE TABLE IF NOT EXISTS m_mapping (rid int PRIMARY KEY DEFAULT nextval('mapping_seq'), mid int NOT NULL,
    keid int NOT NULL, rank double precision, graph bytea);
CREATE TABLE IF NOT EXISTS m_peer (name varchar PRIMARY KEY);
CREATE TABLE IF NOT EXISTS m_schema (sname varchar PRIMARY KEY);
CREATE SEQUENCE IF NOT EXISTS psaid_seq;
CREATE TABLE IF NOT EXISTS m_pschema (pschemaid int PRIMARY KEY DEFAULT nextval('psaid_seq'), pname varchar NOT NULL,
    sname varchar NOT NULL);
CREATE TABLE IF NOT EXISTS m_scoverage (rid serial PRIMARY KEY, mappingid int NOT NULL, pschemaid int NOT NULL);
CREATE TABLE IF NOT EXISTS m_object (obid serial PRIMARY KEY, scheme varchar NOT NULL);
CREATE TABLE IF NOT EXISTS m_knodemap (knmapid serial PRIMARY KEY, knid int NOT NULL, obid int NOT NULL);
CREATE TABLE IF NOT EXISTS m_object_mapping (mid int NOT NULL, eid int NOT NULL, sknid int, sobid int,
    tknid int, tobid int);
CREATE TABLE IF NOT EXISTS m_location (rid serial PRIMARY KEY, pschemaid int NOT NULL, knmapid int NOT NULL,
    krange varchar);
-- drops the mappings (and their coverage) of the k-edges between k-nodes with data $1 and $2
CREATE OR REPLACE FUNCTION deleteEdgeMapping(varchar, varchar) RETURNS integer AS $$
    DELETE FROM m_scoverage WHERE mappingid IN (SELECT m.rid FROM m_mapping m, m_kedge e, m_knode s, m_knode t
        WHERE m.keid = e.rid AND e.sknid = s.rid AND e.tknid = t.rid AND s.ndata = $1 AND t.ndata = $2);
    DELETE FROM m_mapping WHERE keid IN (SELECT e.rid FROM m_kedge e, m_knode s, m_knode t
        WHERE e.sknid = s.rid AND e.tknid = t.rid AND s.ndata = $1 AND t.ndata = $2);
    SELECT 1;
$$ LANGUAGE sql;
