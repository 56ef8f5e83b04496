//! Stand-in for the native peer-to-peer networking engine that the Kotlin bindings in
//! computer.iroh load as `iroh_ffi`. It exports the same functions, but every endpoint of one
//! process joins one in-memory network, and the remote metrics and diagnostics service is an
//! in-process one that prints a line to stderr for each thing it receives.
use std::collections::hash_map::{DefaultHasher, RandomState};
use std::collections::VecDeque;
use std::hash::{BuildHasher, Hash, Hasher};
use std::net::UdpSocket;
use std::sync::{Arc, Condvar, Mutex, MutexGuard};
use std::time::{Duration, Instant, SystemTime};

#[repr(C)]
pub struct RustBuffer {
    capacity: i64,
    len: i64,
    data: *mut u8,
}

#[repr(C)]
pub struct Status {
    code: i8,
    error_buf: RustBuffer,
}

#[repr(C)]
pub struct VTable {
    method: usize,
    free: usize,
}

type Cb = extern "C" fn(u64, i8);
type Res<T> = Result<T, String>;

fn buf(v: Vec<u8>) -> RustBuffer {
    let mut v = std::mem::ManuallyDrop::new(v);
    RustBuffer { capacity: v.capacity() as i64, len: v.len() as i64, data: v.as_mut_ptr() }
}

fn vec(b: RustBuffer) -> Vec<u8> {
    unsafe { Vec::from_raw_parts(b.data, b.len as usize, b.capacity as usize) }
}

fn text(b: RustBuffer) -> String {
    String::from_utf8_lossy(&vec(b)).into()
}

fn fail(s: &mut Status, e: String) {
    s.code = 1;
    s.error_buf = buf(e.into_bytes());
}

struct Rd(Vec<u8>, usize);

impl Rd {
    fn take(&mut self, n: usize) -> &[u8] {
        self.1 += n;
        &self.0[self.1 - n..self.1]
    }
    fn int(&mut self) -> usize {
        i32::from_be_bytes(self.take(4).try_into().unwrap()) as usize
    }
    fn bytes(&mut self) -> Vec<u8> {
        let n = self.int();
        self.take(n).to_vec()
    }
    fn str(&mut self) -> String {
        String::from_utf8_lossy(&self.bytes()).into()
    }
    fn opt<T>(&mut self, f: fn(&mut Rd) -> T) -> Option<T> {
        if self.take(1)[0] == 0 { None } else { Some(f(self)) }
    }
    fn list<T>(&mut self, f: fn(&mut Rd) -> T) -> Vec<T> {
        let n = self.int();
        (0..n).map(|_| f(self)).collect()
    }
}

fn rd(b: RustBuffer) -> Rd {
    Rd(vec(b), 0)
}

trait Enc {
    fn int(&mut self, v: usize) -> &mut Self;
    fn long(&mut self, v: u64) -> &mut Self;
    fn bytes(&mut self, b: &[u8]) -> &mut Self;
    fn opt_str(&mut self, s: &Option<String>) -> &mut Self;
    fn addr(&mut self, a: &Addr) -> &mut Self;
}

impl Enc for Vec<u8> {
    fn int(&mut self, v: usize) -> &mut Self {
        self.extend((v as i32).to_be_bytes());
        self
    }
    fn long(&mut self, v: u64) -> &mut Self {
        self.extend(v.to_be_bytes());
        self
    }
    fn bytes(&mut self, b: &[u8]) -> &mut Self {
        self.int(b.len()).extend(b);
        self
    }
    fn opt_str(&mut self, s: &Option<String>) -> &mut Self {
        self.push(s.is_some() as u8);
        if let Some(s) = s {
            self.bytes(s.as_bytes());
        }
        self
    }
    fn addr(&mut self, a: &Addr) -> &mut Self {
        self.bytes(a.id.as_bytes()).opt_str(&a.relay).int(a.direct.len());
        for d in &a.direct {
            self.bytes(d.as_bytes());
        }
        self
    }
}

#[derive(Clone)]
struct Addr {
    id: String,
    relay: Option<String>,
    direct: Vec<String>,
}

fn read_addr(r: &mut Rd) -> Addr {
    Addr { id: r.str(), relay: r.opt(Rd::str), direct: r.list(Rd::str) }
}

struct Ep {
    key: Vec<u8>,
    id: String,
    sock: Arc<UdpSocket>,
    local: String,
    alpns: Vec<Vec<u8>>,
    relays: Vec<String>,
    ext: Vec<String>,
    closed: bool,
    incoming: VecDeque<usize>,
    remotes: Vec<Addr>,
    stats: [u64; 4],
}

impl Ep {
    fn addr(&self) -> Addr {
        let direct = std::iter::once(self.local.clone()).chain(self.ext.iter().cloned()).collect();
        Addr { id: self.id.clone(), relay: self.relays.first().cloned(), direct }
    }
}

struct Conn {
    ep: [usize; 2],
    alpn: Vec<u8>,
    accepted: bool,
    close: Option<(usize, u64, String)>,
    rtt: u64,
    limit: [[usize; 2]; 2],
    window: [usize; 2],
    unread: [usize; 2],
    opened: [[u64; 2]; 2],
    pending: [[VecDeque<usize>; 2]; 2],
    dgrams: [VecDeque<Vec<u8>>; 2],
    dgram_bytes: [usize; 2],
    bytes: [[u64; 2]; 2],
}

struct Pipe {
    conn: usize,
    from: usize,
    id: u64,
    kind: usize,
    first: bool,
    data: VecDeque<u8>,
    finished: bool,
    reset: Option<u64>,
    stop: Option<u64>,
    done: bool,
    prio: i32,
}

struct Watch {
    kind: usize,
    target: usize,
    cb: u64,
}

struct Client {
    ep: usize,
    name: Option<String>,
    metrics: Vec<[u64; 4]>,
}

struct Net {
    eps: Vec<Ep>,
    conns: Vec<Conn>,
    pipes: Vec<Pipe>,
    watches: Vec<Option<Watch>>,
    clients: Vec<Client>,
    reports: usize,
}

static NET: Mutex<Net> =
    Mutex::new(Net { eps: Vec::new(), conns: Vec::new(), pipes: Vec::new(), watches: Vec::new(), clients: Vec::new(), reports: 0 });
static CV: Condvar = Condvar::new();
static VTABLES: Mutex<[(usize, usize); 5]> = Mutex::new([(0, 0); 5]);
const MAX_DATAGRAM: usize = 1200;
const DATAGRAM_BUFFER: usize = 65536;
const STATS: [(&str, &str); 4] = [
    ("connections_opened", "connections this endpoint opened"),
    ("connections_accepted", "connections this endpoint accepted"),
    ("bytes_sent", "bytes sent on streams and datagrams"),
    ("bytes_received", "bytes received on streams and datagrams"),
];

fn lock() -> MutexGuard<'static, Net> {
    NET.lock().unwrap_or_else(|e| e.into_inner())
}

fn until<T>(mut f: impl FnMut(&mut Net) -> Option<Res<T>>) -> Res<T> {
    let mut n = lock();
    loop {
        if let Some(r) = f(&mut n) {
            CV.notify_all();
            return r;
        }
        n = CV.wait(n).unwrap_or_else(|e| e.into_inner());
    }
}

fn hd(a: usize, b: usize) -> u64 {
    (a as u64 + 1) << 32 | b as u64
}

fn ids(h: u64) -> (usize, usize) {
    ((h >> 32) as usize - 1, (h & 0xffff_ffff) as usize)
}

struct Fut<T>(Mutex<(Option<Res<T>>, Option<(Cb, u64)>)>);

fn spawn<T: Send + 'static>(f: impl FnOnce() -> Res<T> + Send + 'static) -> u64 {
    let fut = Arc::new(Fut(Mutex::new((None, None))));
    let done = fut.clone();
    std::thread::spawn(move || {
        let r = f();
        let waiting = {
            let mut g = done.0.lock().unwrap();
            g.0 = Some(r);
            g.1.take()
        };
        if let Some((cb, data)) = waiting {
            cb(data, 0)
        }
    });
    Arc::into_raw(fut) as u64
}

fn poll<T>(h: u64, cb: Cb, data: u64) {
    let fut = unsafe { &*(h as *const Fut<T>) };
    let ready = {
        let mut g = fut.0.lock().unwrap();
        if g.0.is_none() {
            g.1 = Some((cb, data));
        }
        g.0.is_some()
    };
    if ready {
        cb(data, 0)
    }
}

fn complete<T: Default>(h: u64, s: &mut Status) -> T {
    let fut = unsafe { &*(h as *const Fut<T>) };
    match fut.0.lock().unwrap().0.take() {
        Some(Ok(v)) => v,
        Some(Err(e)) => {
            fail(s, e);
            T::default()
        }
        None => T::default(),
    }
}

macro_rules! exports {
    ($(fn $name:ident($($arg:ident: $t:ty),*) $(-> $r:ty)? $body:block)*) => {
        $(#[no_mangle] pub extern "C" fn $name($($arg: $t),*) $(-> $r)? $body)*
    };
}

macro_rules! futures {
    ($($poll:ident $complete:ident $free:ident: $t:ty => $r:ty, $lower:expr;)*) => {
        exports! {$(
            fn $poll(h: u64, cb: Cb, data: u64) { poll::<$t>(h, cb, data) }
            fn $complete(h: u64, s: &mut Status) -> $r { $lower(complete::<$t>(h, s)) }
            fn $free(h: u64) { drop(unsafe { Arc::from_raw(h as *const Fut<$t>) }) }
        )*}
    };
}

futures! {
    ffi_iroh_ffi_rust_future_poll_u64 ffi_iroh_ffi_rust_future_complete_u64 ffi_iroh_ffi_rust_future_free_u64: u64 => u64, |v| v;
    ffi_iroh_ffi_rust_future_poll_void ffi_iroh_ffi_rust_future_complete_void ffi_iroh_ffi_rust_future_free_void: () => (), |v| v;
    ffi_iroh_ffi_rust_future_poll_rust_buffer ffi_iroh_ffi_rust_future_complete_rust_buffer ffi_iroh_ffi_rust_future_free_rust_buffer: Vec<u8> => RustBuffer, buf;
    ffi_iroh_ffi_rust_future_poll_i8 ffi_iroh_ffi_rust_future_complete_i8 ffi_iroh_ffi_rust_future_free_i8: i8 => i8, |v| v;
    ffi_iroh_ffi_rust_future_poll_i32 ffi_iroh_ffi_rust_future_complete_i32 ffi_iroh_ffi_rust_future_free_i32: i32 => i32, |v| v;
}

macro_rules! objects {
    ($($clone:ident $free:ident;)*) => {
        exports! {$(
            fn $clone(h: u64, _s: &mut Status) -> u64 { h }
            fn $free(_h: u64, _s: &mut Status) {}
        )*}
    };
}

objects! {
    uniffi_iroh_ffi_fn_clone_connection uniffi_iroh_ffi_fn_free_connection;
    uniffi_iroh_ffi_fn_clone_endpoint uniffi_iroh_ffi_fn_free_endpoint;
    uniffi_iroh_ffi_fn_clone_sendstream uniffi_iroh_ffi_fn_free_sendstream;
    uniffi_iroh_ffi_fn_clone_servicesclient uniffi_iroh_ffi_fn_free_servicesclient;
    uniffi_iroh_ffi_fn_clone_bistream uniffi_iroh_ffi_fn_free_bistream;
    uniffi_iroh_ffi_fn_clone_recvstream uniffi_iroh_ffi_fn_free_recvstream;
    uniffi_iroh_ffi_fn_clone_incoming uniffi_iroh_ffi_fn_free_incoming;
    uniffi_iroh_ffi_fn_clone_connecting uniffi_iroh_ffi_fn_free_connecting;
}

type Event = (usize, u64, Option<Vec<u8>>);

fn fire(events: Vec<Event>) {
    for (kind, cb, arg) in events {
        let method = VTABLES.lock().unwrap()[kind].0;
        let mut s = Status { code: 0, error_buf: RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() } };
        unsafe {
            match arg {
                Some(a) => std::mem::transmute::<usize, extern "C" fn(u64, RustBuffer, &mut Status)>(method)(cb, buf(a), &mut s),
                None => std::mem::transmute::<usize, extern "C" fn(u64, &mut Status)>(method)(cb, &mut s),
            }
        }
        if s.code != 0 {
            eprintln!("iroh_ffi: callback failed: {}", text(s.error_buf));
        }
    }
}

fn watchers(n: &Net, kind: usize, target: usize, arg: impl Fn() -> Option<Vec<u8>>) -> Vec<Event> {
    n.watches.iter().flatten().filter(|w| w.kind == kind && w.target == target).map(|w| (kind, w.cb, arg())).collect()
}

fn ep_changed(n: &Net, e: usize, old_home: Option<String>, network: bool) -> Vec<Event> {
    let addr = n.eps[e].addr();
    let mut events = watchers(n, 0, e, || Some(Vec::new().addr(&addr).clone()));
    if addr.relay != old_home {
        events.extend(watchers(n, 1, e, || Some(Vec::new().opt_str(&addr.relay).clone())));
    }
    if network {
        events.extend(watchers(n, 2, e, || None));
    }
    events
}

fn watch(kind: usize, target: usize, cb: u64) -> u64 {
    let mut n = lock();
    n.watches.push(Some(Watch { kind, target, cb }));
    hd(n.watches.len() - 1, 0)
}

fn random_key() -> Vec<u8> {
    let now = SystemTime::now().duration_since(SystemTime::UNIX_EPOCH).unwrap().as_nanos();
    (0..4).flat_map(|_| RandomState::new().hash_one(now).to_be_bytes()).collect()
}

fn endpoint_id(key: &[u8]) -> String {
    (0..4u8)
        .map(|i| {
            let mut h = DefaultHasher::new();
            (i, key).hash(&mut h);
            format!("{:016x}", h.finish())
        })
        .collect()
}

fn host_port(a: &str) -> Res<()> {
    match a.rsplit_once(':') {
        Some((host, port)) if !host.is_empty() && port.parse::<u16>().is_ok() => Ok(()),
        _ => Err(format!("invalid address {a:?}: expected host:port")),
    }
}

fn closed_reason(c: &Conn, side: usize) -> Option<String> {
    c.close.as_ref().map(|(by, code, reason)| {
        let who = if *by == side { "closed locally" } else { "closed by peer" };
        format!("{who} with code {code}: {reason}")
    })
}

fn close_conn(n: &mut Net, c: usize, by: usize, code: u64, reason: String) -> Vec<Event> {
    if n.conns[c].close.is_some() {
        return Vec::new();
    }
    n.conns[c].close = Some((by, code, reason));
    CV.notify_all();
    let mut events = Vec::new();
    for side in 0..2 {
        let peer = n.eps[n.conns[c].ep[1 - side]].local.clone();
        events.extend(watchers(n, 3, c * 2 + side, || Some(vec![0; 4])));
        events.extend(watchers(n, 4, c * 2 + side, || Some(format!("closed {peer}").into_bytes())));
    }
    events
}

fn dial(e: usize, (addr, alpn): (Addr, Vec<u8>)) -> Res<usize> {
    let mut n = lock();
    if n.eps[e].closed {
        return Err("endpoint is shut down".into());
    }
    if addr.relay.is_none() && addr.direct.is_empty() {
        return Err(format!("no relay or direct address for endpoint {}", addr.id));
    }
    let p = n.eps.iter().position(|x| x.id == addr.id && !x.closed).ok_or(format!("endpoint {} cannot be reached", addr.id))?;
    if !n.eps[p].alpns.contains(&alpn) {
        return Err(format!("endpoint {} does not accept ALPN {:?}", addr.id, String::from_utf8_lossy(&alpn)));
    }
    n.conns.push(Conn {
        ep: [e, p],
        alpn,
        accepted: false,
        close: None,
        rtt: 0,
        limit: [[100; 2]; 2],
        window: [1 << 20; 2],
        unread: [0; 2],
        opened: [[0; 2]; 2],
        pending: Default::default(),
        dgrams: Default::default(),
        dgram_bytes: [0; 2],
        bytes: [[0; 2]; 2],
    });
    let c = n.conns.len() - 1;
    n.eps[p].incoming.push_back(c);
    CV.notify_all();
    Ok(c)
}

fn established(c: usize) -> Res<u64> {
    until(|n| {
        let conn = &n.conns[c];
        closed_reason(conn, 0).map(Err).or(conn.accepted.then(|| Ok(hd(c, 0))))
    })
}

fn probe(client: &UdpSocket, server: &UdpSocket) -> std::io::Result<u64> {
    let start = Instant::now();
    let mut b = [0u8; 16];
    client.set_read_timeout(Some(Duration::from_secs(2)))?;
    server.set_read_timeout(Some(Duration::from_secs(2)))?;
    client.send_to(b"probe", server.local_addr()?)?;
    let (k, from) = server.recv_from(&mut b)?;
    server.send_to(&b[..k], from)?;
    client.recv_from(&mut b)?;
    Ok(start.elapsed().as_micros() as u64)
}

fn count(n: &mut Net, c: usize, from: usize, k: usize) {
    n.conns[c].bytes[from][0] += k as u64;
    n.conns[c].bytes[1 - from][1] += k as u64;
    let ep = n.conns[c].ep;
    n.eps[ep[from]].stats[2] += k as u64;
    n.eps[ep[1 - from]].stats[3] += k as u64;
}

fn try_datagram(n: &mut Net, c: usize, side: usize, data: &[u8]) -> Option<Res<()>> {
    if let Some(e) = closed_reason(&n.conns[c], side) {
        return Some(Err(e));
    }
    if data.len() > MAX_DATAGRAM {
        return Some(Err(format!("datagram of {} bytes is larger than {MAX_DATAGRAM}", data.len())));
    }
    if n.conns[c].dgram_bytes[1 - side] + data.len() > DATAGRAM_BUFFER {
        return None;
    }
    n.conns[c].dgram_bytes[1 - side] += data.len();
    n.conns[c].dgrams[1 - side].push_back(data.to_vec());
    count(n, c, side, data.len());
    Some(Ok(()))
}

fn open_stream(h: u64, kind: usize) -> u64 {
    let (c, side) = ids(h);
    spawn(move || {
        until(|n| {
            if let Some(e) = closed_reason(&n.conns[c], side) {
                return Some(Err(e));
            }
            let open = n.pipes.iter().filter(|p| p.conn == c && p.from == side && p.kind == kind && p.first && !ended(p)).count();
            if open >= n.conns[c].limit[1 - side][kind] {
                return None;
            }
            let id = n.conns[c].opened[side][kind] * 4 + side as u64 + 2 * kind as u64;
            n.conns[c].opened[side][kind] += 1;
            let p = n.pipes.len();
            for (from, first) in [(side, true), (1 - side, false)].into_iter().take(2 - kind) {
                n.pipes.push(Pipe { conn: c, from, id, kind, first, data: VecDeque::new(), finished: false, reset: None, stop: None, done: false, prio: 0 });
            }
            n.conns[c].pending[1 - side][kind].push_back(p);
            Some(Ok(if kind == 0 { hd(p, p + 1) } else { hd(p, 0) }))
        })
    })
}

fn accept_stream(h: u64, kind: usize) -> u64 {
    let (c, side) = ids(h);
    spawn(move || {
        until(|n| match n.conns[c].pending[side][kind].pop_front() {
            Some(p) => Some(Ok(if kind == 0 { hd(p + 1, p) } else { hd(p, 0) })),
            None => closed_reason(&n.conns[c], side).map(Err),
        })
    })
}

fn ended(p: &Pipe) -> bool {
    p.done || p.reset.is_some() || p.stop.is_some()
}

fn try_write(n: &mut Net, p: usize, data: &[u8]) -> Option<Res<usize>> {
    let (c, from) = (n.pipes[p].conn, n.pipes[p].from);
    if let Some(e) = closed_reason(&n.conns[c], from) {
        return Some(Err(e));
    }
    if let Some(code) = n.pipes[p].stop {
        return Some(Err(format!("stream stopped by peer with code {code}")));
    }
    if n.pipes[p].finished || n.pipes[p].reset.is_some() {
        return Some(Err("stream is already finished".into()));
    }
    let k = (n.conns[c].window[1 - from].saturating_sub(n.conns[c].unread[1 - from])).min(data.len());
    if k == 0 && !data.is_empty() {
        return None;
    }
    n.pipes[p].data.extend(&data[..k]);
    n.conns[c].unread[1 - from] += k;
    count(n, c, from, k);
    Some(Ok(k))
}

fn send_op<T: Send + 'static>(h: u64, f: impl FnOnce(&mut Pipe) -> Res<T> + Send + 'static) -> u64 {
    let p = ids(h).0;
    spawn(move || {
        let mut n = lock();
        let (c, from) = (n.pipes[p].conn, n.pipes[p].from);
        if let Some(e) = closed_reason(&n.conns[c], from) {
            return Err(e);
        }
        let r = f(&mut n.pipes[p]);
        CV.notify_all();
        r
    })
}

fn ep_op<T: Send + 'static>(h: u64, f: impl FnOnce(&mut Net, usize) -> Res<(T, Vec<Event>)> + Send + 'static) -> u64 {
    let e = ids(h).0;
    spawn(move || {
        let (r, events) = f(&mut lock(), e)?;
        fire(events);
        Ok(r)
    })
}

fn relay_url(u: &str) -> Res<()> {
    match u.split_once("://") {
        Some(("http" | "https", rest)) if !rest.is_empty() => Ok(()),
        _ => Err(format!("invalid relay URL {u:?}: expected http(s)://host")),
    }
}

fn service<T: Send + 'static>(h: u64, f: impl FnOnce(&mut Net, usize, String) -> T + Send + 'static) -> u64 {
    let cl = ids(h).0;
    spawn(move || {
        let mut n = lock();
        let ep = &n.eps[n.clients[cl].ep];
        if ep.closed {
            return Err("endpoint is shut down: the services client can no longer reach the service".into());
        }
        let id = ep.id.clone();
        Ok(f(&mut n, cl, id))
    })
}

exports! {
    fn ffi_iroh_ffi_rustbuffer_alloc(size: i64, _s: &mut Status) -> RustBuffer { buf(vec![0; size as usize]) }
    fn ffi_iroh_ffi_rustbuffer_free(b: RustBuffer, _s: &mut Status) { drop(vec(b)) }

    fn uniffi_iroh_ffi_fn_init_callback_vtable_addrchangecallback(v: &VTable) { VTABLES.lock().unwrap()[0] = (v.method, v.free) }
    fn uniffi_iroh_ffi_fn_init_callback_vtable_homerelaycallback(v: &VTable) { VTABLES.lock().unwrap()[1] = (v.method, v.free) }
    fn uniffi_iroh_ffi_fn_init_callback_vtable_networkchangecallback(v: &VTable) { VTABLES.lock().unwrap()[2] = (v.method, v.free) }
    fn uniffi_iroh_ffi_fn_init_callback_vtable_pathchangecallback(v: &VTable) { VTABLES.lock().unwrap()[3] = (v.method, v.free) }
    fn uniffi_iroh_ffi_fn_init_callback_vtable_patheventcallback(v: &VTable) { VTABLES.lock().unwrap()[4] = (v.method, v.free) }

    fn uniffi_iroh_ffi_fn_clone_watchhandle(h: u64, _s: &mut Status) -> u64 { h }
    fn uniffi_iroh_ffi_fn_free_watchhandle(h: u64, _s: &mut Status) {
        let watch = lock().watches[ids(h).0].take();
        if let Some(w) = watch {
            let free = VTABLES.lock().unwrap()[w.kind].1;
            unsafe { std::mem::transmute::<usize, extern "C" fn(u64)>(free)(w.cb) }
        }
    }

    fn uniffi_iroh_ffi_fn_constructor_endpoint_bind(options: RustBuffer) -> u64 {
        let mut r = rd(options);
        let (key, alpns) = (r.opt(Rd::bytes), r.list(Rd::bytes));
        spawn(move || {
            let key = key.unwrap_or_else(random_key);
            if key.len() != 32 {
                return Err(format!("secret key must be 32 bytes, not {}", key.len()));
            }
            let sock = UdpSocket::bind("127.0.0.1:0").map_err(|e| e.to_string())?;
            let local = sock.local_addr().map_err(|e| e.to_string())?.to_string();
            let mut n = lock();
            let id = endpoint_id(&key);
            n.eps.push(Ep { key, id, sock: Arc::new(sock), local, alpns, relays: Vec::new(), ext: Vec::new(), closed: false,
                incoming: VecDeque::new(), remotes: Vec::new(), stats: [0; 4] });
            Ok(hd(n.eps.len() - 1, 0))
        })
    }

    fn uniffi_iroh_ffi_fn_method_endpoint_accept_next(h: u64) -> u64 {
        let e = ids(h).0;
        spawn(move || until(|n| match n.eps[e].incoming.pop_front() {
            Some(c) => Some(Ok(vec![1u8].long(hd(c, 0)).clone())),
            None => n.eps[e].closed.then(|| Ok(vec![0])),
        }))
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_add_external_addr(h: u64, addr: RustBuffer) -> u64 {
        let addr = text(addr);
        ep_op(h, move |n, e| {
            host_port(&addr)?;
            if !n.eps[e].ext.contains(&addr) {
                n.eps[e].ext.push(addr);
                let home = n.eps[e].addr().relay;
                return Ok(((), ep_changed(n, e, home, true)));
            }
            Ok(((), Vec::new()))
        })
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_addr(h: u64, _s: &mut Status) -> RustBuffer {
        buf(Vec::new().addr(&lock().eps[ids(h).0].addr()).clone())
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_bound_sockets(h: u64, _s: &mut Status) -> RustBuffer {
        buf(Vec::new().int(1).bytes(lock().eps[ids(h).0].local.as_bytes()).clone())
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_close(h: u64) -> u64 {
        ep_op(h, |n, e| {
            n.eps[e].closed = true;
            let mut events = Vec::new();
            for c in 0..n.conns.len() {
                if let Some(side) = n.conns[c].ep.iter().position(|&x| x == e) {
                    events.extend(close_conn(n, c, side, 0, "endpoint shut down".into()));
                }
            }
            CV.notify_all();
            Ok(((), events))
        })
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_connect(h: u64, addr: RustBuffer, alpn: RustBuffer) -> u64 {
        let target = (read_addr(&mut rd(addr)), rd(alpn).bytes());
        spawn(move || established(dial(ids(h).0, target)?))
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_connect_pending(h: u64, addr: RustBuffer, alpn: RustBuffer) -> u64 {
        let target = (read_addr(&mut rd(addr)), rd(alpn).bytes());
        spawn(move || Ok(hd(dial(ids(h).0, target)?, 0)))
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_id(h: u64, _s: &mut Status) -> RustBuffer {
        buf(lock().eps[ids(h).0].id.clone().into_bytes())
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_insert_relay(h: u64, config: RustBuffer) -> u64 {
        let url = rd(config).str();
        ep_op(h, move |n, e| {
            relay_url(&url)?;
            let home = n.eps[e].addr().relay;
            if n.eps[e].relays.contains(&url) {
                return Ok(((), Vec::new()));
            }
            n.eps[e].relays.push(url);
            CV.notify_all();
            Ok(((), ep_changed(n, e, home, false)))
        })
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_is_closed(h: u64, _s: &mut Status) -> i8 {
        lock().eps[ids(h).0].closed as i8
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_online(h: u64) -> u64 {
        let e = ids(h).0;
        spawn(move || until(|n| (n.eps[e].closed || !n.eps[e].relays.is_empty()).then_some(Ok(()))))
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_remote_addr(h: u64, id: RustBuffer) -> u64 {
        let id = text(id);
        ep_op(h, move |n, e| {
            let mut out = vec![0];
            if let Some(a) = n.eps[e].remotes.iter().find(|a| a.id == id) {
                out[0] = 1;
                out.addr(a);
            }
            Ok((out, Vec::new()))
        })
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_remove_external_addr(h: u64, addr: RustBuffer) -> u64 {
        let addr = text(addr);
        ep_op(h, move |n, e| {
            host_port(&addr)?;
            let before = n.eps[e].ext.len();
            n.eps[e].ext.retain(|a| *a != addr);
            if n.eps[e].ext.len() == before {
                return Ok((0, Vec::new()));
            }
            let home = n.eps[e].addr().relay;
            Ok((1, ep_changed(n, e, home, true)))
        })
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_remove_relay(h: u64, url: RustBuffer) -> u64 {
        let url = text(url);
        ep_op(h, move |n, e| {
            let home = n.eps[e].addr().relay;
            let before = n.eps[e].relays.len();
            n.eps[e].relays.retain(|r| *r != url);
            if n.eps[e].relays.len() == before {
                return Ok((0, Vec::new()));
            }
            Ok((1, ep_changed(n, e, home, false)))
        })
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_secret_key(h: u64, _s: &mut Status) -> RustBuffer {
        buf(Vec::new().bytes(&lock().eps[ids(h).0].key).clone())
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_set_alpns(h: u64, alpns: RustBuffer, _s: &mut Status) {
        lock().eps[ids(h).0].alpns = rd(alpns).list(Rd::bytes);
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_stats(h: u64, _s: &mut Status) -> RustBuffer {
        let stats = lock().eps[ids(h).0].stats;
        let mut out = Vec::new();
        out.int(STATS.len());
        for ((name, description), value) in STATS.iter().zip(stats) {
            out.bytes(name.as_bytes()).long(value).bytes(description.as_bytes());
        }
        buf(out)
    }
    fn uniffi_iroh_ffi_fn_method_endpoint_watch_addr(h: u64, cb: u64, _s: &mut Status) -> u64 { watch(0, ids(h).0, cb) }
    fn uniffi_iroh_ffi_fn_method_endpoint_watch_home_relay(h: u64, cb: u64, _s: &mut Status) -> u64 { watch(1, ids(h).0, cb) }
    fn uniffi_iroh_ffi_fn_method_endpoint_watch_network_change(h: u64, cb: u64, _s: &mut Status) -> u64 { watch(2, ids(h).0, cb) }

    fn uniffi_iroh_ffi_fn_method_incoming_accept(h: u64) -> u64 {
        let c = ids(h).0;
        spawn(move || {
            let socks = {
                let n = lock();
                if let Some(e) = closed_reason(&n.conns[c], 1) {
                    return Err(e);
                }
                n.conns[c].ep.map(|e| n.eps[e].sock.clone())
            };
            let rtt = probe(&socks[0], &socks[1]).map_err(|e| format!("handshake failed: {e}"))?;
            let mut n = lock();
            if let Some(e) = closed_reason(&n.conns[c], 1) {
                return Err(e);
            }
            let ep = n.conns[c].ep;
            for side in 0..2 {
                let peer = n.eps[ep[1 - side]].addr();
                n.eps[ep[side]].remotes.retain(|a| a.id != peer.id);
                n.eps[ep[side]].remotes.push(peer);
                n.eps[ep[side]].stats[side] += 1;
            }
            n.conns[c].accepted = true;
            n.conns[c].rtt = rtt;
            CV.notify_all();
            Ok(hd(c, 1))
        })
    }
    fn uniffi_iroh_ffi_fn_method_connecting_connect(h: u64) -> u64 {
        spawn(move || established(ids(h).0))
    }

    fn uniffi_iroh_ffi_fn_method_connection_accept_bi(h: u64) -> u64 { accept_stream(h, 0) }
    fn uniffi_iroh_ffi_fn_method_connection_accept_uni(h: u64) -> u64 { accept_stream(h, 1) }
    fn uniffi_iroh_ffi_fn_method_connection_open_bi(h: u64) -> u64 { open_stream(h, 0) }
    fn uniffi_iroh_ffi_fn_method_connection_open_uni(h: u64) -> u64 { open_stream(h, 1) }
    fn uniffi_iroh_ffi_fn_method_connection_alpn(h: u64, _s: &mut Status) -> RustBuffer {
        buf(Vec::new().bytes(&lock().conns[ids(h).0].alpn).clone())
    }
    fn uniffi_iroh_ffi_fn_method_connection_close(h: u64, code: i64, reason: RustBuffer, _s: &mut Status) {
        let (c, side) = ids(h);
        let events = close_conn(&mut lock(), c, side, code as u64, rd(reason).str());
        fire(events);
    }
    fn uniffi_iroh_ffi_fn_method_connection_close_reason(h: u64, _s: &mut Status) -> RustBuffer {
        let (c, side) = ids(h);
        buf(Vec::new().opt_str(&closed_reason(&lock().conns[c], side)).clone())
    }
    fn uniffi_iroh_ffi_fn_method_connection_closed(h: u64) -> u64 {
        let (c, side) = ids(h);
        spawn(move || until(|n| closed_reason(&n.conns[c], side).map(|r| Ok(r.into_bytes()))))
    }
    fn uniffi_iroh_ffi_fn_method_connection_datagram_send_buffer_space(h: u64, _s: &mut Status) -> u64 {
        let (c, side) = ids(h);
        (DATAGRAM_BUFFER - lock().conns[c].dgram_bytes[1 - side]) as u64
    }
    fn uniffi_iroh_ffi_fn_method_connection_max_datagram_size(_h: u64, _s: &mut Status) -> RustBuffer {
        buf(vec![1u8].long(MAX_DATAGRAM as u64).clone())
    }
    fn uniffi_iroh_ffi_fn_method_connection_paths(h: u64, _s: &mut Status) -> RustBuffer {
        let (c, side) = ids(h);
        let n = lock();
        let conn = &n.conns[c];
        let mut out = Vec::new();
        if conn.accepted && conn.close.is_none() {
            out.int(1).bytes(n.eps[conn.ep[1 - side]].local.as_bytes()).push(1);
        } else {
            out.int(0);
        }
        buf(out)
    }
    fn uniffi_iroh_ffi_fn_method_connection_read_datagram(h: u64) -> u64 {
        let (c, side) = ids(h);
        spawn(move || until(|n| {
            if let Some(e) = closed_reason(&n.conns[c], side) {
                return Some(Err(e));
            }
            let d = n.conns[c].dgrams[side].pop_front()?;
            n.conns[c].dgram_bytes[side] -= d.len();
            Some(Ok(Vec::new().bytes(&d).clone()))
        }))
    }
    fn uniffi_iroh_ffi_fn_method_connection_remote_id(h: u64, _s: &mut Status) -> RustBuffer {
        let (c, side) = ids(h);
        let n = lock();
        buf(n.eps[n.conns[c].ep[1 - side]].id.clone().into_bytes())
    }
    fn uniffi_iroh_ffi_fn_method_connection_rtt(h: u64, _s: &mut Status) -> RustBuffer {
        buf(vec![1u8].long(lock().conns[ids(h).0].rtt).clone())
    }
    fn uniffi_iroh_ffi_fn_method_connection_send_datagram(h: u64, data: RustBuffer, s: &mut Status) {
        let (c, side) = ids(h);
        let r = try_datagram(&mut lock(), c, side, &rd(data).bytes());
        CV.notify_all();
        match r {
            Some(Ok(())) => {}
            Some(Err(e)) => fail(s, e),
            None => fail(s, "datagram send buffer is full".into()),
        }
    }
    fn uniffi_iroh_ffi_fn_method_connection_send_datagram_wait(h: u64, data: RustBuffer) -> u64 {
        let (c, side) = ids(h);
        let data = rd(data).bytes();
        spawn(move || until(|n| try_datagram(n, c, side, &data)))
    }
    fn uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_bi_streams(h: u64, v: i64, _s: &mut Status) {
        let (c, side) = ids(h);
        lock().conns[c].limit[side][0] = v as usize;
        CV.notify_all();
    }
    fn uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_uni_streams(h: u64, v: i64, _s: &mut Status) {
        let (c, side) = ids(h);
        lock().conns[c].limit[side][1] = v as usize;
        CV.notify_all();
    }
    fn uniffi_iroh_ffi_fn_method_connection_set_receive_window(h: u64, v: i64, _s: &mut Status) {
        let (c, side) = ids(h);
        lock().conns[c].window[side] = v as usize;
        CV.notify_all();
    }
    fn uniffi_iroh_ffi_fn_method_connection_side(h: u64, _s: &mut Status) -> RustBuffer {
        buf(Vec::new().int(ids(h).1 + 1).clone())
    }
    fn uniffi_iroh_ffi_fn_method_connection_stable_id(h: u64, _s: &mut Status) -> u64 {
        let (c, side) = ids(h);
        (c * 2 + side) as u64
    }
    fn uniffi_iroh_ffi_fn_method_connection_stats(h: u64, _s: &mut Status) -> RustBuffer {
        let (c, side) = ids(h);
        let b = lock().conns[c].bytes[side];
        buf(Vec::new().long(b[0]).long(b[1]).clone())
    }
    fn uniffi_iroh_ffi_fn_method_connection_watch_path_events(h: u64, cb: u64, _s: &mut Status) -> u64 {
        let (c, side) = ids(h);
        watch(4, c * 2 + side, cb)
    }
    fn uniffi_iroh_ffi_fn_method_connection_watch_paths(h: u64, cb: u64, _s: &mut Status) -> u64 {
        let (c, side) = ids(h);
        watch(3, c * 2 + side, cb)
    }

    fn uniffi_iroh_ffi_fn_method_bistream_send(h: u64, _s: &mut Status) -> u64 { hd(ids(h).0, 0) }
    fn uniffi_iroh_ffi_fn_method_bistream_recv(h: u64, _s: &mut Status) -> u64 { hd(ids(h).1, 0) }

    fn uniffi_iroh_ffi_fn_method_sendstream_finish(h: u64) -> u64 { send_op(h, |p| Ok(p.finished = true)) }
    fn uniffi_iroh_ffi_fn_method_sendstream_id(h: u64) -> u64 { send_op(h, |p| Ok(p.id.to_string().into_bytes())) }
    fn uniffi_iroh_ffi_fn_method_sendstream_priority(h: u64) -> u64 { send_op(h, |p| Ok(p.prio)) }
    fn uniffi_iroh_ffi_fn_method_sendstream_reset(h: u64, code: i64) -> u64 { send_op(h, move |p| Ok(p.reset = Some(code as u64))) }
    fn uniffi_iroh_ffi_fn_method_sendstream_set_priority(h: u64, prio: i32) -> u64 { send_op(h, move |p| Ok(p.prio = prio)) }
    fn uniffi_iroh_ffi_fn_method_sendstream_stopped(h: u64) -> u64 {
        let p = ids(h).0;
        spawn(move || until(|n| {
            let pipe = &n.pipes[p];
            if let Some(code) = pipe.stop {
                return Some(Ok(vec![1u8].long(code).clone()));
            }
            if pipe.done {
                return Some(Ok(vec![0]));
            }
            closed_reason(&n.conns[pipe.conn], pipe.from).map(Err)
        }))
    }
    fn uniffi_iroh_ffi_fn_method_sendstream_write(h: u64, data: RustBuffer) -> u64 {
        let (p, data) = (ids(h).0, rd(data).bytes());
        spawn(move || until(|n| try_write(n, p, &data)).map(|k| k as u64))
    }
    fn uniffi_iroh_ffi_fn_method_sendstream_write_all(h: u64, data: RustBuffer) -> u64 {
        let (p, mut data) = (ids(h).0, rd(data).bytes());
        spawn(move || {
            while !data.is_empty() {
                let k = until(|n| try_write(n, p, &data))?;
                data.drain(..k);
            }
            Ok(())
        })
    }

    fn uniffi_iroh_ffi_fn_method_recvstream_read_to_end(h: u64, limit: i64) -> u64 {
        let p = ids(h).0;
        let mut out = Vec::new();
        spawn(move || until(|n| {
            let (c, to) = (n.pipes[p].conn, 1 - n.pipes[p].from);
            if let Some(code) = n.pipes[p].reset {
                return Some(Err(format!("stream reset by peer with code {code}")));
            }
            let k = n.pipes[p].data.len();
            out.extend(n.pipes[p].data.drain(..));
            n.conns[c].unread[to] -= k;
            if k > 0 {
                CV.notify_all();
            }
            if out.len() as u64 > limit as u64 {
                return Some(Err(format!("stream is longer than the size limit of {limit} bytes")));
            }
            if n.pipes[p].finished {
                n.pipes[p].done = true;
                return Some(Ok(Vec::new().bytes(&out).clone()));
            }
            closed_reason(&n.conns[c], to).map(Err)
        }))
    }
    fn uniffi_iroh_ffi_fn_method_recvstream_stop(h: u64, code: i64, _s: &mut Status) {
        lock().pipes[ids(h).0].stop = Some(code as u64);
        CV.notify_all();
    }

    fn uniffi_iroh_ffi_fn_constructor_servicesclient_create(endpoint: u64, options: RustBuffer) -> u64 {
        let (e, secret) = (ids(endpoint).0, rd(options).str());
        spawn(move || {
            if secret.trim().is_empty() {
                return Err("apiSecret must not be blank".into());
            }
            let mut n = lock();
            if n.eps[e].closed {
                return Err("endpoint is shut down".into());
            }
            n.clients.push(Client { ep: e, name: None, metrics: Vec::new() });
            eprintln!("services: client {} registered endpoint {}", n.clients.len(), n.eps[e].id);
            Ok(hd(n.clients.len() - 1, 0))
        })
    }
    fn uniffi_iroh_ffi_fn_method_servicesclient_name(h: u64) -> u64 {
        service(h, |n, cl, id| {
            eprintln!("services: name requested by {id}");
            Vec::new().opt_str(&n.clients[cl].name).clone()
        })
    }
    fn uniffi_iroh_ffi_fn_method_servicesclient_ping(h: u64) -> u64 {
        service(h, |_, _, id| eprintln!("services: ping from {id}"))
    }
    fn uniffi_iroh_ffi_fn_method_servicesclient_push_metrics(h: u64) -> u64 {
        service(h, |n, cl, id| {
            let stats = n.eps[n.clients[cl].ep].stats;
            n.clients[cl].metrics.push(stats);
            let list: Vec<String> = STATS.iter().zip(stats).map(|((name, _), v)| format!("{name}={v}")).collect();
            eprintln!("services: metrics #{} from {id}: {}", n.clients[cl].metrics.len(), list.join(" "));
        })
    }
    fn uniffi_iroh_ffi_fn_method_servicesclient_set_name(h: u64, name: RustBuffer) -> u64 {
        let name = text(name);
        service(h, move |n, cl, id| {
            eprintln!("services: {id} is named {name:?}");
            n.clients[cl].name = Some(name);
        })
    }
    fn uniffi_iroh_ffi_fn_method_servicesclient_submit_network_diagnostics(h: u64, send: i8) -> u64 {
        service(h, move |n, cl, id| {
            let addr = n.eps[n.clients[cl].ep].addr();
            let report = (send != 0).then(|| {
                n.reports += 1;
                let report = format!("report-{}", n.reports);
                eprintln!("services: diagnostics {report} from {id}: {} direct addresses, relay {:?}", addr.direct.len(), addr.relay);
                report
            });
            Vec::new().addr(&addr).opt_str(&report).clone()
        })
    }
}
