-- BlankPage.makeapp: the empty page that MATemplates copies for a new local page template.
CREATE TABLE DT_1026 (rec_id integer, F_106 text, F_110 text, F_133 integer, F_167 text, F_169 text, F_170 text);
INSERT INTO DT_1026 VALUES (1, 'BlankPage', '1052', 1, '', 'none', '');
CREATE TABLE DT_1001 (rec_id integer, F_171 text, F_172 text, F_173 text);
CREATE TABLE DT_1035 (rec_id integer, F_145 integer, F_149 integer, F_150 text, F_165 text);
