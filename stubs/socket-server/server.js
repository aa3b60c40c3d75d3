// Stand-in for the chat's socket server and its route gateway, which can't be had here. It listens
// on this machine only (PORT, 8765 by default), where the string resource socket_gateway_endpoint
// points:
//   GET  /route                    the gateway: answers {"url": <this server's socket URL>}
//   POST /push/<event>?room=<room> sends <event> (create, update, delete, push, delta or
//                                  alf_process) with the JSON body to the sockets in <room>, the
//                                  way the real server tells clients of changes
// A socket whose auth has no jwt gets "unauthorized"; otherwise "ready". "join" ROOM joins and
// answers "joined" ROOM; "leave" ROOM answers "leaved" ROOM; "typing" goes to the other sockets in
// that chat's room; "heartbeat" is taken.
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 8765);
const base = `http://localhost:${port}`;
const namespace = '/front';
const pushEvents = new Set(['create', 'update', 'delete', 'push', 'delta', 'alf_process']);

function answer(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, base);
  if (req.method === 'GET' && url.pathname === '/route') {
    answer(res, 200, { url: base + namespace });
    return;
  }
  const event = url.pathname.startsWith('/push/') && url.pathname.slice('/push/'.length);
  const room = url.searchParams.get('room');
  if (req.method !== 'POST' || !pushEvents.has(event) || !room) {
    answer(res, 404, { error: 'not found' });
    return;
  }
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let payload;
    try {
      payload = JSON.parse(body || '{}');
    } catch (e) {
      answer(res, 400, { error: 'body is not JSON' });
      return;
    }
    io.of(namespace).to(room).emit(event, payload);
    answer(res, 200, { event, room });
  });
});

const io = new Server(server);

io.of(namespace).on('connection', (socket) => {
  if (!socket.handshake.auth || !socket.handshake.auth.jwt) {
    socket.emit('unauthorized');
    return;
  }
  socket.on('join', (room) => {
    socket.join(room);
    socket.emit('joined', room);
  });
  socket.on('leave', (room) => {
    socket.leave(room);
    socket.emit('leaved', room);
  });
  socket.on('typing', (typing) => {
    if (typing && typing.chatId) {
      socket.to(`/user-chats/${typing.chatId}`).emit('typing', typing);
    }
  });
  socket.on('heartbeat', () => {});
  socket.emit('ready');
});

server.listen(port, 'localhost', () => console.log(`socket server stand-in listening on ${base}`));
