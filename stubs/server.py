#!/usr/bin/env python3
"""Stand-in for the servers that the app talks to, on this machine (not the real services):

- the registration and template server, PageHolder.regServer (string resource reg_server): reg.php (a plain
  stand-in: one regid per email address), uploadpage.php and uploadapptemplate.php (keep the uploaded file
  under a new id, with the other fields posted beside it, and answer {"pageid": id} / {"appid": id}),
  pagetemplate.php (the page template kept under the posted pageid: its uploaded fields, its pageid, and the rows of
  its tables under "tables"; an error for an id it doesn't hold), pagetemplates/<id>.page and apptemplates/<id>.app;
- the remote data server, an app's DT_1026.F_170 (for instance makeappserver/data.php): runs the posted SQL
  on <dir>/remote/<app id>.makeapp, where that app's tables are to be put, and answers {"data": rows};
- the HTTP exchange, exchange.php, for httpreq, httpget and httpexport: keeps the posted Records per table
  and answers all the records of that table under the table's name.

Usage: python3 stubs/server.py [port [dir]]   (port 8080 and stubs/data by default; port 0 takes a free one)
Prints "port N" once it listens on localhost.
"""
import email.parser
import json
import os
import sqlite3
import sys
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

DIR = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
USERS = {}
TABLES = {}


def reg(body, content_type):
    asked = json.loads(body)
    user = USERS.setdefault(asked['emailadd'], {'pwd': asked['pwd'], 'regid': uuid.uuid4().hex})
    if user['pwd'] != asked['pwd']:
        return {'error': 'wrong password'}
    return {'regid': user['regid'], 'emailadd': asked['emailadd']}


def upload(folder, field, key, ext):
    def handle(body, content_type):
        form = email.parser.BytesParser().parsebytes(b'Content-Type: ' + content_type.encode() + b'\r\n\r\n' + body)
        parts = {part.get_param('name', header='content-disposition'): part for part in form.get_payload()}
        new_id = uuid.uuid4().hex
        os.makedirs(os.path.join(DIR, folder), exist_ok=True)
        with open(os.path.join(DIR, folder, new_id + ext), 'wb') as out:
            out.write(parts[field].get_payload(decode=True))
        with open(os.path.join(DIR, folder, new_id + '.json'), 'w') as out:
            json.dump({name: part.get_payload(decode=True).decode() for name, part in parts.items() if name != field}, out)
        return {key: new_id}
    return handle


def rows(cursor):
    return [{k: ('' if row[k] is None else row[k]) for k in row.keys()} for row in cursor]


def pagetemplate(body, content_type):
    page_id = os.path.basename(json.loads(body)['pageid'])
    with open(os.path.join(DIR, 'pagetemplates', page_id + '.json')) as kept:
        template = json.load(kept)
    template['pageid'] = page_id
    db = sqlite3.connect(os.path.join(DIR, 'pagetemplates', page_id + '.page'))
    db.row_factory = sqlite3.Row
    names = [row[0] for row in db.execute("select name from sqlite_master where type='table'")]
    template['tables'] = {name: rows(db.execute('select * from "%s"' % name)) for name in names}
    db.close()
    return template


def data(body, content_type):
    asked = json.loads(body)
    os.makedirs(os.path.join(DIR, 'remote'), exist_ok=True)
    db = sqlite3.connect(os.path.join(DIR, 'remote', os.path.basename(asked['parName']) + '.makeapp'))
    db.row_factory = sqlite3.Row
    with db:
        found = rows(db.execute(asked['sql']))
    db.close()
    return {'data': found}


def exchange(body, content_type):
    asked = json.loads(body)
    records = asked.get('Records', [])
    if isinstance(records, str):  # the app posts each payload value as text
        records = json.loads(records)
    kept = TABLES.setdefault(asked['table'], [])
    kept.extend(records)
    return {asked['table']: kept}


POSTS = {
    'reg.php': reg,
    'uploadpage.php': upload('pagetemplates', 'page-file', 'pageid', '.page'),
    'uploadapptemplate.php': upload('apptemplates', 'app-file', 'appid', '.app'),
    'pagetemplate.php': pagetemplate,
    'data.php': data,
    'exchange.php': exchange,
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        folder, _, name = self.path.strip('/').rpartition('/')
        path = os.path.join(DIR, folder, os.path.basename(name))
        if folder in ('pagetemplates', 'apptemplates') and os.path.isfile(path):
            with open(path, 'rb') as served:
                return self.answer(200, served.read(), 'application/octet-stream')
        self.answer(404, {'error': 'not found'})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        handle = POSTS.get(self.path.strip('/').split('/')[-1])
        if handle is None:
            return self.answer(404, {'error': 'not found'})
        try:
            self.answer(200, handle(body, self.headers.get('Content-Type', '')))
        except Exception as e:
            self.answer(400, {'error': str(e)})

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    server = HTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print('port', server.server_port, flush=True)
    server.serve_forever()
