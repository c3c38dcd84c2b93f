-- perc vault.makeapp: its tables 3002 and 3018 are merged from the user's copy at every start.
CREATE TABLE DT_1026 (rec_id integer, F_106 text, F_110 text, F_133 integer, F_167 text, F_169 text, F_170 text);
INSERT INTO DT_1026 VALUES (1, 'perc vault', '3002', 1, '', 'none', '');
CREATE TABLE DT_1001 (rec_id integer, F_171 text, F_172 text, F_173 text);
CREATE TABLE DT_1035 (rec_id integer, F_145 integer, F_149 integer, F_150 text, F_165 text);
CREATE TABLE DT_3002 (rec_id integer, F_1 text, F_2 numeric);
CREATE TABLE DT_3018 (rec_id integer, F_1 text, F_2 numeric);
INSERT INTO DT_3002 VALUES (1, 'Perc', 0), (2, 'Peso', 0);
