#!/usr/bin/env python3
"""Stand-in for the push-streaming server that com.soldanor.ls_client talks to (the app's match
data feed): HTTP on 127.0.0.1:8089, Python 3 standard library only.

It speaks the client's text protocol: create_session.txt and bind_session.txt open a session and
stream its lines (updates, end of snapshot, MSG outcomes, PROBE keepalives, LOOP when the content
length is used up or a poll is over); control.txt adds, deletes and reconfigures tables, constrains
and destroys the session, and handles the MPN requests; send_message.txt takes messages. Control
and message requests may come in a batch: one form-urlencoded request a line, answered in turn,
the answers separated by a blank line.

It holds the rows of its items, loaded from stubs/push_data.json: an item whose value is an object
is one row (MERGE); a list is a set of rows by "key" (COMMAND). POST /publish with a JSON body
{"item": name, "row": {field: value}} merges the row into a MERGE item, or with "command"
(ADD, UPDATE or DELETE) changes the row of that "key" in a COMMAND item; every subscriber of the
item gets the change, in its own schema.

    python3 stubs/push_server.py [--port 8089] [--data stubs/push_data.json]
"""
import argparse
import collections
import itertools
import json
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEEPALIVE_MILLIS = 5000
REQUEST_LIMIT = 50000

lock = threading.RLock()
items = {}          # item name -> dict (MERGE row) or OrderedDict key -> row (COMMAND rows)
sessions = {}       # session id -> Session
mpn_subs = {}       # subscription id -> dict
mpn_devices = {}    # (app id, token) -> [status, time ms]
ids = itertools.count(1)


def now_ms():
    return int(time.time() * 1000)


def escape(value):
    """A field value as the client's update lines carry it."""
    if value is None:
        return '#'
    value = str(value)
    if value == '':
        return '$'
    if value[0] in '$#':
        value = value[0] + value
    out = []
    for ch in value:
        if ch in '|\\' or ord(ch) < 32 or ord(ch) > 126:
            for unit in range(0, len(ch.encode('utf-16-be')), 2):
                code = ch.encode('utf-16-be')[unit:unit + 2]
                out.append('\\u%04x' % int.from_bytes(code, 'big'))
        else:
            out.append(ch)
    return ''.join(out)


def unicode_escape(text):
    """Escapes backslashes and every character outside printable ASCII as \\uXXXX."""
    return ''.join(escape(ch) if ch == '\\' or not (32 <= ord(ch) <= 126) else ch for ch in text)


class Subscription:
    def __init__(self, code, names, mode, fields, unfiltered):
        self.code, self.names, self.mode, self.fields = code, names, mode, fields
        self.unfiltered, self.max_frequency = unfiltered, None

    def line(self, pos, row):
        return '%s,%d|%s' % (self.code, pos, '|'.join(escape(row.get(f)) for f in self.fields))


class Session:
    def __init__(self, params):
        self.id = 'S%d' % next(ids)
        self.adapter_set = params.get('LS_adapter_set', 'DEFAULT')
        self.subs = {}
        self.lines = collections.deque()
        self.cond = threading.Condition(lock)
        self.generation = 0
        self.closed = False
        self.bandwidth = None
        self.messages = []
        self.configure(params)

    def configure(self, params):
        self.keepalive = int(params.get('LS_keepalive_millis', KEEPALIVE_MILLIS))
        self.content_length = int(params.get('LS_content_length', 0))
        self.polling = params.get('LS_polling') == 'true'
        self.polling_millis = int(params.get('LS_polling_millis', 0))
        self.idle_millis = int(params.get('LS_idle_millis', 0))
        if 'LS_requested_max_bandwidth' in params:
            self.bandwidth = float(params['LS_requested_max_bandwidth'])

    def push(self, line):
        with self.cond:
            self.lines.append(line)
            self.cond.notify_all()

    def next_line(self, generation, timeout):
        """The next line to send, or None after timeout; '' once this stream is superseded."""
        with self.cond:
            end = time.time() + timeout
            while not self.lines and generation == self.generation and not self.closed:
                left = end - time.time()
                if left <= 0:
                    return None
                self.cond.wait(left)
            if generation != self.generation or self.closed:
                return ''
            return self.lines.popleft()

    def give_back(self, line):
        with self.cond:
            self.lines.appendleft(line)


def snapshot(sub):
    lines = []
    for pos, name in enumerate(sub.names, 1):
        held = items.get(name)
        if sub.mode == 'MERGE':
            if isinstance(held, dict) and held:
                lines.append(sub.line(pos, held))
        else:
            for row in (held.values() if isinstance(held, collections.OrderedDict) else []):
                lines.append(sub.line(pos, dict(row, command='ADD')))
            lines.append('%s,%d,EOS' % (sub.code, pos))
    return lines


def publish(change):
    name, row = change['item'], dict(change.get('row', {}))
    with lock:
        if 'command' in change:
            rows = items.setdefault(name, collections.OrderedDict())
            if not isinstance(rows, collections.OrderedDict):
                raise ValueError('%s holds one row, not rows by key' % name)
            key = str(row['key'])
            row['command'] = change['command']
            if change['command'] == 'DELETE':
                row = dict(rows.pop(key, {}), **row)
            else:
                rows[key] = dict(rows.get(key, {}), **row)
                row = dict(rows[key], command=change['command'])
        else:
            held = items.setdefault(name, {})
            if not isinstance(held, dict) or isinstance(held, collections.OrderedDict):
                raise ValueError('%s holds rows by key, not one row' % name)
            held.update(row)
            row = held
        for session in sessions.values():
            for sub in session.subs.values():
                for pos, subscribed in enumerate(sub.names, 1):
                    if subscribed == name and (sub.mode != 'MERGE') == ('command' in change):
                        session.push(sub.line(pos, row))


def error(code, message):
    return ['ERROR', str(code), message]


def numbered(params, name):
    """Values of name, name1, name2, ... in order."""
    if name in params:
        return [params[name]]
    return list(itertools.takewhile(lambda v: v is not None,
                                    (params.get('%s%d' % (name, i)) for i in itertools.count(1))))


def control(params, session):
    op = params.get('LS_op')
    if op == 'add':
        mode, fields = params.get('LS_mode'), params.get('LS_schema', '').split(' ')
        if mode not in ('MERGE', 'DISTINCT', 'COMMAND', 'RAW'):
            return error(19, 'Unknown mode %s' % mode)
        if mode == 'COMMAND' and not ('key' in fields and 'command' in fields):
            return error(23, 'A COMMAND schema needs key and command')
        codes, groups = numbered(params, 'LS_table'), numbered(params, 'LS_id')
        for i, (code, group) in enumerate(zip(codes, groups), 1):
            suffix = '' if 'LS_table' in params else str(i)
            sub = Subscription(code, group.split(' '), mode, fields,
                               params.get('LS_requested_max_frequency' + suffix) == 'unfiltered')
            session.subs[code] = sub
            if params.get('LS_Snapshot' + suffix):
                for line in snapshot(sub):
                    session.push(line)
        return ['OK']
    if op == 'delete':
        for code in numbered(params, 'LS_table'):
            session.subs.pop(code, None)
        return ['OK']
    if op == 'reconf':
        subs = [session.subs.get(code) for code in numbered(params, 'LS_table')]
        if None in subs:
            return error(19, 'Unknown table')
        if any(sub.unfiltered for sub in subs):
            return error(13, 'The frequency of an unfiltered subscription cannot change')
        try:
            frequency = float(params['LS_requested_max_frequency'])
        except (KeyError, ValueError):
            return error(9, 'Bad frequency')
        for sub in subs:
            sub.max_frequency = frequency
        return ['OK']
    if op == 'constrain':
        try:
            session.bandwidth = float(params['LS_requested_max_bandwidth']) \
                if 'LS_requested_max_bandwidth' in params else None
        except ValueError:
            return error(9, 'Bad bandwidth')
        return ['OK']
    if op == 'destroy':
        with session.cond:
            session.closed = True
            session.cond.notify_all()
        sessions.pop(session.id, None)
        return ['OK']
    if op in ('activate', 'deactivate', 'inquire', 'inquire_status', 'change_token'):
        return mpn(op, params, session)
    return error(19, 'Unknown operation %s' % op)


def mpn_descriptor(sub):
    return {'groupId': sub['group'], 'mode': sub['mode'], 'schemaName': sub['schema'],
            'adapterSetName': sub['adapterSet'], 'dataAdapterName': sub['dataAdapter'],
            'collapseKey': sub['collapseKey'], 'data': sub['data'],
            'delayWhileIdle': sub['delayWhileIdle'], 'timeToLive': sub['timeToLive'],
            'triggerExpression': sub['trigger']}


def mpn(op, params, session):
    device = (params.get('PN_appId'), params.get('PN_deviceToken'))
    if params.get('PN_type') != 'GCM' or None in device:
        return error(40, 'Bad MPN device')
    mpn_devices.setdefault(device, ['Active', now_ms()])
    sub_id = params.get('PN_subscriptionId')
    mine = dict((k, s) for k, s in mpn_subs.items() if s['device'] == device)
    if sub_id is not None and sub_id not in mine:
        return error(45, 'MPN subscription %s not found' % sub_id)
    status = params.get('PN_subscriptionStatus')
    chosen = [k for k, s in mine.items() if status is None or s['status'] == status]
    if op == 'activate':
        if params.get('LS_mode') not in ('MERGE', 'DISTINCT'):
            return error(19, 'MPN needs MERGE or DISTINCT')
        pairs = zip(numbered(params, 'PN_dataKey'), numbered(params, 'PN_dataValue'))
        sub = {'device': device, 'group': params.get('LS_id'), 'mode': params.get('LS_mode'),
               'schema': params.get('LS_schema'), 'adapterSet': session.adapter_set,
               'dataAdapter': params.get('LS_data_adapter'), 'collapseKey': params.get('PN_collapseKey'),
               'data': dict(pairs), 'delayWhileIdle': params.get('PN_delayWhileIdle'),
               'timeToLive': params.get('PN_timeToLive'), 'trigger': params.get('PN_trigger'),
               'status': 'Active', 'time': now_ms()}
        if sub_id is None and params.get('PN_coalescing') == 'true':
            same = [k for k, s in mine.items() if all(s[f] == sub[f] for f in
                    ('group', 'mode', 'schema', 'adapterSet', 'dataAdapter', 'trigger'))]
            sub_id = same[0] if same else None
        sub_id = sub_id or 'MPN%d' % next(ids)
        mpn_subs[sub_id] = sub
        return ['SubscriptionId:' + sub_id]
    if op == 'deactivate':
        gone = [sub_id] if sub_id else chosen
        for k in gone:
            del mpn_subs[k]
        return ['DeactivatedSubscriptions:' + ','.join(gone)] if params.get('PN_reportIds') == 'true' else ['OK']
    if op == 'inquire':
        if sub_id:
            found = {'@items': [mpn_descriptor(mine[sub_id])]}
        else:
            found = dict((k, mpn_descriptor(mine[k])) for k in chosen)
        return ['Subscriptions:' + unicode_escape(json.dumps(found))]
    if op == 'inquire_status':
        sub, dev = mine[sub_id], mpn_devices[device]
        return ['SubscriptionStatus:%s %d %s %d' % (sub['status'], sub['time'], dev[0], dev[1])]
    if op == 'change_token':
        new = (device[0], params.get('PN_newDeviceToken'))
        for sub in mine.values():
            sub['device'] = new
        mpn_devices[new] = mpn_devices.pop(device)
        return ['RestoredSubscriptions:%d' % len(mine)]


def message(params, session):
    if 'LS_message' not in params:
        return error(9, 'No message')
    session.messages.append(params['LS_message'])
    if 'LS_sequence' in params:
        session.push('MSG,%s,%s,DONE' % (params['LS_sequence'], params['LS_msg_prog']))
    return ['OK']


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def log_message(self, *args):
        pass

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')

    def start(self, length=None):
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        if length is not None:
            self.send_header('Content-Length', str(length))
        self.end_headers()

    def write(self, lines):
        data = ''.join(line + '\r\n' for line in lines).encode('ascii')
        self.wfile.write(data)
        self.wfile.flush()
        return len(data)

    def do_POST(self):
        path = urllib.parse.urlparse(self.path).path
        body = self.body()
        try:
            if path == '/publish':
                publish(json.loads(body))
                return self.answer(['OK'])
            if path == '/end':
                with lock:
                    for session in list(sessions.values()):
                        session.push('END')
                        del sessions[session.id]
                return self.answer(['OK'])
            requests = [dict(urllib.parse.parse_qsl(line, keep_blank_values=True))
                        for line in body.split('\r\n') if line]
            if path in ('/soldanor/create_session.txt', '/soldanor/bind_session.txt'):
                return self.stream(path.endswith('create_session.txt'), requests[0])
            if path in ('/soldanor/control.txt', '/soldanor/send_message.txt'):
                answers = []
                for params in requests:
                    with lock:
                        session = sessions.get(params.get('LS_session'))
                        if session is None:
                            answers.append(['SYNC ERROR'])
                        elif path.endswith('control.txt'):
                            answers.append(control(params, session))
                        else:
                            answers.append(message(params, session))
                return self.answer([line for answer in answers for line in answer + ['']])
            self.send_error(404)
        except (ValueError, KeyError) as e:
            self.answer(error(9, 'Bad request: %s' % e))

    def answer(self, lines):
        data = ''.join(line + '\r\n' for line in lines).encode('ascii')
        self.start(len(data))
        self.wfile.write(data)

    def stream(self, create, params):
        with lock:
            if create:
                session = Session(params)
                sessions[session.id] = session
            else:
                session = sessions.get(params.get('LS_session'))
                if session is None:
                    return self.answer(['SYNC ERROR'])
                session.configure(params)
            session.generation += 1
            generation = session.generation
        if session.adapter_set == 'BUFFERED' and not session.polling:
            time.sleep(session.keepalive / 1000.0)
            return
        self.start()
        self.write(['OK', 'SessionId:' + session.id, 'KeepaliveMillis:%d' % session.keepalive,
                    'RequestLimit:%d' % REQUEST_LIMIT, 'ServerName:push stand-in', ''])
        sent = 0
        try:
            if session.polling:
                line = session.next_line(generation, session.idle_millis / 1000.0)
                while line:
                    self.write([line])
                    line = session.next_line(generation, 0)
                self.write(['LOOP %d' % session.polling_millis])
                return
            while True:
                line = session.next_line(generation, session.keepalive / 1000.0)
                if line == '':
                    return
                try:
                    sent += self.write([line or 'PROBE'])
                except OSError:
                    if line:
                        session.give_back(line)
                    return
                if line == 'END':
                    return
                if session.content_length and sent >= session.content_length:
                    self.write(['LOOP'])
                    return
        except OSError:
            pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    parser.add_argument('--port', type=int, default=8089)
    parser.add_argument('--data', default=__file__.rsplit('/', 1)[0] + '/push_data.json')
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as f:
        for name, held in json.load(f).items():
            if isinstance(held, list):
                items[name] = collections.OrderedDict((str(row['key']), row) for row in held)
            else:
                items[name] = held
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    server.serve_forever()


if __name__ == '__main__':
    main()
