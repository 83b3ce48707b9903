-- Publications of the SQL data peer (database sqlpeerdb, read by P2PWorkflowSQL as user admin).
CREATE TABLE IF NOT EXISTS publication (pid integer PRIMARY KEY, title varchar(200) NOT NULL, year integer);
CREATE TABLE IF NOT EXISTS author (aid integer PRIMARY KEY, name varchar(100) NOT NULL);
CREATE TABLE IF NOT EXISTS writes (aid integer REFERENCES author, pid integer REFERENCES publication, PRIMARY KEY (aid, pid));
INSERT INTO publication VALUES (1, 'Schema mappings in peer networks', 2005), (2, 'Keyword queries over peers', 2008) ON CONFLICT DO NOTHING;
INSERT INTO author VALUES (1, 'A Smith'), (2, 'B Jones') ON CONFLICT DO NOTHING;
INSERT INTO writes VALUES (1, 1), (2, 1), (2, 2) ON CONFLICT DO NOTHING;
GRANT SELECT ON publication, author, writes TO admin;
