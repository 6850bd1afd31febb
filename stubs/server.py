#!/usr/bin/env python3
"""Stand-in for the configuration and virtual server of the JDBC proxy; not the real server.

Serves three calls on 127.0.0.1 at the port given as the first argument:
  GET  /virtualize/config/v1/proxy/jdbc/register/<group>     the group's settings from groups.json
  GET  /virtualize/config/v1/proxy/jdbc/acknowledge/<group>  printed as it arrives
  POST /proxy/jdbc/query/<group>                             the SQL run on sqlite loaded from virtual.sql
"""
import json
import os
import sqlite3
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
REGISTER = '/virtualize/config/v1/proxy/jdbc/register/'
ACKNOWLEDGE = '/virtualize/config/v1/proxy/jdbc/acknowledge/'
QUERY = '/proxy/jdbc/query/'

database = sqlite3.connect(':memory:')
with open(os.path.join(HERE, 'virtual.sql')) as script:
    database.executescript(script.read())


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith(REGISTER):
            group = unquote(url.path[len(REGISTER):])
            with open(os.path.join(HERE, 'groups.json')) as groups:
                settings = json.load(groups).get(group)
            self.answer(200, '' if settings is None else json.dumps({group: settings}))
        elif url.path.startswith(ACKNOWLEDGE):
            print('acknowledged', unquote(url.path[len(ACKNOWLEDGE):]), url.query, flush=True)
            self.answer(200, '')
        else:
            self.answer(404, 'unknown call')

    def do_POST(self):
        if not self.path.startswith(QUERY):
            self.answer(404, 'unknown call')
            return
        request = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        try:
            cursor = database.execute(request['sql'], request.get('parameters', []))
            if cursor.description is None:
                database.commit()
                answer = {'updateCount': cursor.rowcount}
            else:
                answer = {'columns': [c[0] for c in cursor.description], 'rows': cursor.fetchall()}
            self.answer(200, json.dumps(answer))
        except sqlite3.Error as e:
            self.answer(400, str(e))

    def answer(self, status, body):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1])
    print('stand-in server on 127.0.0.1:%d' % port, flush=True)
    HTTPServer(('127.0.0.1', port), Handler).serve_forever()
