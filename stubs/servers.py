#!/usr/bin/env python3
"""Stand-in for the two web servers that the SDK calls, which can't be had here:
UIDAI's offline e-KYC download (POST /offline-kyc) and the gateway
(POST /gateway/offline-aadhaar/<transaction id>). HTTPS on 127.0.0.1:443, and on :8443 a gateway
for which every transaction needs face match. Python 3's standard library with the machine's
zip, openssl and the JDK's keytool; run as root (port 443). On first start it makes a self-signed
certificate for resident.uidai.gov.in and localhost and a PKCS12 trust store beside this file."""
import base64, datetime, hashlib, http.server, io, json, os, re, ssl, subprocess, sys
import tempfile, threading, urllib.parse, zipfile
import xml.etree.ElementTree as ElementTree

HERE = os.path.dirname(os.path.abspath(__file__))
CERT, KEY, TRUST = (os.path.join(HERE, n) for n in ('cert.pem', 'key.pem', 'truststore.p12'))
PORTS = {443: False, 8443: True}  # port: every transaction needs face match

# The stand-in's one sample resident.
RESIDENT = {'uid': '234123412346', 'name': 'Asha Verma', 'dob': '12-05-1990', 'gender': 'F',
            'mobile': '9876543210', 'email': 'asha@example.in'}
ADDRESS = {'careof': 'Ravi Verma', 'house': '12', 'street': 'MG Road', 'loc': 'Indiranagar',
           'vtc': 'Bengaluru', 'dist': 'Bengaluru Urban', 'state': 'Karnataka', 'pc': '560038',
           'country': 'India'}


def contact_hash(value, share_code, uid):
    """SHA-256 of value + share code, applied as many times as the number's last digit (0 or 1: once)."""
    digest = (value + share_code).encode()
    for _ in range(max(int(uid[-1]), 1)):
        digest = hashlib.sha256(digest).hexdigest().encode()
    return digest.decode()


def offline_kyc_zip(share_code):
    stamp = datetime.datetime.now().strftime('%Y%m%d%H%M%S%f')[:17]
    root = ElementTree.Element('OfflinePaperlessKyc', referenceId=RESIDENT['uid'][-4:] + stamp)
    uid_data = ElementTree.SubElement(root, 'UidData')
    ElementTree.SubElement(uid_data, 'Poi', name=RESIDENT['name'], dob=RESIDENT['dob'], gender=RESIDENT['gender'],
                           m=contact_hash(RESIDENT['mobile'], share_code, RESIDENT['uid']),
                           e=contact_hash(RESIDENT['email'], share_code, RESIDENT['uid']))
    ElementTree.SubElement(uid_data, 'Poa', **ADDRESS)
    with tempfile.TemporaryDirectory() as work:
        xml_name = 'offlineaadhaar' + stamp + '.xml'
        ElementTree.ElementTree(root).write(os.path.join(work, xml_name), encoding='UTF-8', xml_declaration=True)
        subprocess.run(['zip', '-q', '-P', share_code, 'kyc.zip', xml_name], cwd=work, check=True)
        with open(os.path.join(work, 'kyc.zip'), 'rb') as f:
            return 'offlineaadhaar' + stamp + '.zip', f.read()


def read_kyc(request):
    """The XML root inside the request's zip, opened with its share code; ValueError if it won't."""
    try:
        archive = zipfile.ZipFile(io.BytesIO(base64.b64decode(request['xml_file'], validate=True)))
        names = [n for n in archive.namelist() if n.endswith('.xml')]
        root = ElementTree.fromstring(archive.read(names[0], pwd=request['share_code'].encode()))
    except Exception as e:
        raise ValueError('the file does not open with this share code: %s' % e)
    if root.tag != 'OfflinePaperlessKyc' or root.find('UidData/Poi') is None:
        raise ValueError('the file is not an offline e-KYC XML')
    return root


class Handler(http.server.BaseHTTPRequestHandler):
    face_match = False

    def log_message(self, *args):
        pass

    def answer(self, status, content_type, body, headers=()):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        if self.path == '/offline-kyc':
            self.download(urllib.parse.parse_qs(body))
        elif self.path.startswith('/gateway/offline-aadhaar/'):
            self.gateway(self.path.rsplit('/', 1)[1], body)
        else:
            self.answer(404, 'text/plain', b'not found')

    def download(self, form):
        field = lambda name: form.get(name, [''])[0]
        problem = ('Invalid request' if field('task') != 'valOtp'
                   else 'Please enter a 4 digit share code' if not re.fullmatch(r'\d{4}', field('zipcode'))
                   else 'Please enter valid OTP' if not re.fullmatch(r'\d{6}', field('totp')) else None)
        if problem:
            page = '<html><body><div class="alert-message">%s</div></body></html>' % problem
            self.answer(200, 'text/html', page.encode())
            return
        name, data = offline_kyc_zip(field('zipcode'))
        self.answer(200, 'application/zip', data, [('Content-Disposition', 'attachment; filename="%s"' % name)])

    def gateway(self, transaction_id, body):
        try:
            request = json.loads(body)
            kyc = read_kyc(request)
        except (ValueError, KeyError, TypeError) as e:
            self.answer(400, 'application/json', json.dumps({'transaction_id': transaction_id, 'error': str(e)}).encode())
            return
        poi, poa = kyc.find('UidData/Poi').attrib, kyc.find('UidData/Poa')
        uid_digits = kyc.get('referenceId', '')[:4]
        reply = {'transaction_id': transaction_id,
                 'transaction_status': 21 if self.face_match else 5,
                 'face_match': 'Y' if self.face_match else 'N',
                 'reference_id': kyc.get('referenceId'), 'name': poi.get('name'), 'dob': poi.get('dob'),
                 'gender': poi.get('gender'), 'address': dict(poa.attrib) if poa is not None else {},
                 'mobile_match': contact_hash(request.get('mobile') or '', request['share_code'], uid_digits) == poi.get('m'),
                 'email_match': contact_hash(request.get('email') or '', request['share_code'], uid_digits) == poi.get('e')}
        self.answer(200, 'application/json', json.dumps(reply).encode())


def ensure_certificate():
    if all(os.path.exists(p) for p in (CERT, KEY, TRUST)):
        return
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-keyout', KEY,
                    '-out', CERT, '-subj', '/CN=resident.uidai.gov.in',
                    '-addext', 'subjectAltName=DNS:resident.uidai.gov.in,DNS:localhost'],
                   check=True, stderr=subprocess.DEVNULL)
    if os.path.exists(TRUST):
        os.remove(TRUST)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', CERT, '-keystore', TRUST,
                    '-storetype', 'PKCS12', '-storepass', 'stubstore'], check=True, stdout=subprocess.DEVNULL)


def main():
    ensure_certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(CERT, KEY)
    servers = []
    for port, face_match in PORTS.items():
        handler = type('Handler%d' % port, (Handler,), {'face_match': face_match})
        server = http.server.ThreadingHTTPServer(('127.0.0.1', port), handler)
        server.socket = context.wrap_socket(server.socket, server_side=True)
        servers.append(server)
    print('stubs listening on 127.0.0.1:%s' % ', '.join(str(p) for p in PORTS), file=sys.stderr, flush=True)
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    servers[0].serve_forever()


if __name__ == '__main__':
    main()
