#!/usr/bin/env python3
"""A small in-memory stand-in for the app's server, for this machine only (127.0.0.1).

Run: python3 stubs/server.py [port]   (or MIMETRO_PORT; 0 picks a free port). The first line it
prints is the address, e.g. http://127.0.0.1:8765; point the app at it with -Dmimetro.server.

It does the real work of each endpoint the app calls, from the app's callers: accounts with tokens,
link codes and linked students, study sessions with the events and review homework they make, the
dashboard's modules and conversations, the study profile, the guided teacher session, the shared
tutoring record, and the rest listed in ROUTES. Plain stand-ins, each marked where it is written: billing (always
unpaid; checkout takes no payment), push (config and tokens are only stored), the desktop
computer (commands go pending, then it acknowledges them), the AI answer stream (made from the
question and the bundled lessons) and the cloud voice (a short generated tone).
"""
import hashlib, json, os, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
USERS = {}    # id -> {id, full_name, role, grade_level, email, password}
TOKENS = {}   # token -> user id
ROUTES = {}   # (method, path) -> handler(user, query, body) -> dict; raise Refused for an error


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def route(method, path, signed_in=True):
    def register(handler):
        ROUTES[(method, path)] = (handler, signed_in)
        return handler
    return register


def public(user):
    return {"id": user["id"], "full_name": user["full_name"], "role": user["role"], "grade_level": user["grade_level"]}


def signed(user):
    token = secrets.token_hex(16)
    TOKENS[token] = user["id"]
    return {"token": token, "user": public(user)}


ROLES = ("ogrenci", "veli", "ogretmen")
GRADES = [str(g) for g in range(1, 13)] + ["Mezun"]


@route("POST", "/auth/register", signed_in=False)
def register(user, query, body):
    role, name = body.get("role", ""), str(body.get("fullName", "")).strip()
    email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
    grade = str(body.get("gradeLevel", ""))
    if role not in ROLES:
        raise Refused(400, "Geçersiz rol.")
    if not name:
        raise Refused(400, "Ad soyad gerekli.")
    if "@" not in email or "." not in email.split("@")[-1]:
        raise Refused(400, "Geçerli bir e-posta gir.")
    if len(password) < 8:
        raise Refused(400, "Şifre en az 8 karakter olmalı.")
    if role == "ogrenci" and grade not in GRADES:
        raise Refused(400, "Sınıfını seç.")
    if any(u["email"] == email for u in USERS.values()):
        raise Refused(409, "Bu e-posta ile kayıtlı bir hesap var.")
    new = {"id": str(len(USERS) + 1), "full_name": name, "role": role, "grade_level": grade if role == "ogrenci" else "",
           "email": email, "password": password}
    USERS[new["id"]] = new
    return signed(new)


@route("POST", "/auth/login", signed_in=False)
def login(user, query, body):
    email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
    found = next((u for u in USERS.values() if u["email"] == email and u["password"] == password), None)
    if found is None:
        raise Refused(401, "E-posta veya şifre hatalı.")
    if found["role"] != body.get("role"):
        raise Refused(403, "Bu hesap " + {"ogrenci": "öğrenci", "veli": "veli", "ogretmen": "öğretmen"}[found["role"]] + " girişinden açılır.")
    return signed(found)


LINKS = {}       # parent or teacher id -> ids of the linked students, in the order they were linked
LINK_CODES = {}  # student id -> the code a parent types to link them
SESSIONS = []    # {id, student_id, subject, topic, started_at, ended_at, duration_seconds, active}
HOMEWORK = []    # {id, student_id, title, subject, topic, description, due_date, completed, status, created_at}
EVENTS = []      # {id, student_id, kind, title, message, occurred_at, subject, topic, homework_id}
CONVERSATIONS = []  # {id, members: [user ids], messages: [...]}
LESSONS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "merakli-lessons.json")
PAGE = 20


def now():
    return int(time.time())


def stamp(seconds):
    return time.strftime("%d.%m.%Y %H:%M", time.localtime(seconds))


def student_of(user):
    if user["role"] != "ogrenci":
        raise Refused(403, "Bu işlem öğrenci hesabıyla yapılır.")
    return user


def linked(user, student_id):
    if student_id not in LINKS.get(user["id"], ()):
        raise Refused(404, "Bu öğrenci hesabına bağlı değilsin.")
    return USERS[student_id]


def event(student, kind, title, message, subject="", topic="", homework_id=""):
    EVENTS.append({"id": f"e{len(EVENTS) + 1}", "student_id": student["id"], "student_name": student["full_name"], "kind": kind,
                   "title": title, "message": message, "occurred_at": now(), "subject": subject, "topic": topic, "homework_id": homework_id})


def session_row(row):
    # Time while the app was off screen is not measured.
    ended = row["ended_at"] or now()
    hidden = row.get("hidden_seconds", 0) + (ended - row["hidden_since"] if row.get("hidden_since") else 0)
    return dict({k: v for k, v in row.items() if k not in ("hidden_since", "hidden_seconds")}, duration_seconds=max(0, ended - row["started_at"] - hidden))


@route("GET", "/student/link-code")
def student_link_code(user, query, body):
    student = student_of(user)
    code = LINK_CODES.setdefault(student["id"], secrets.token_hex(3).upper())
    return {"code": code}


@route("POST", "/parent/link")
def parent_link(user, query, body):
    code = str(body.get("code", "")).strip().upper()
    student_id = next((s for s, c in LINK_CODES.items() if c == code), None)
    if not code or student_id is None:
        raise Refused(404, "Bu bağlantı koduyla bir öğrenci bulunamadı.")
    if student_id in LINKS.get(user["id"], ()):
        return {"message": USERS[student_id]["full_name"] + " zaten bağlı."}
    LINKS.setdefault(user["id"], []).append(student_id)
    return {"message": USERS[student_id]["full_name"] + " bağlandı."}


@route("GET", "/parent/students")
def parent_students(user, query, body):
    return {"data": [public(USERS[s]) for s in LINKS.get(user["id"], ())]}


def notices(user):
    mine = LINKS.get(user["id"], ())
    return [dict(e, created_at=stamp(e["occurred_at"])) for e in reversed(EVENTS) if e["student_id"] in mine]


@route("GET", "/parent/notifications")
def parent_notifications(user, query, body):
    return {"data": notices(user)[:PAGE]}


@route("POST", "/mobile/study/start")
def study_start(user, query, body):
    student = student_of(user)
    study_finish(user, query, body)
    subject, topic = str(body.get("subject", "")).strip(), str(body.get("topic", "")).strip()
    SESSIONS.append({"id": f"s{len(SESSIONS) + 1}", "student_id": student["id"], "subject": subject, "topic": topic,
                     "started_at": now(), "ended_at": 0, "active": True})
    event(student, "lesson_started", "Derse başladı", f"{student['full_name']} {topic or subject or 'bir ders'} çalışmaya başladı.", subject, topic)
    return {"id": SESSIONS[-1]["id"]}


@route("POST", "/mobile/study/visibility")
def study_visibility(user, query, body):
    student = student_of(user)
    for row in SESSIONS:
        if row["student_id"] == student["id"] and row["active"]:
            if body.get("foreground") and row.get("hidden_since"):
                row.update(hidden_seconds=row.get("hidden_seconds", 0) + now() - row["hidden_since"], hidden_since=0)
            elif not body.get("foreground") and not row.get("hidden_since"):
                row["hidden_since"] = now()
    return {}


@route("POST", "/mobile/study/finish")
def study_finish(user, query, body):
    student = student_of(user)
    for row in SESSIONS:
        if row["student_id"] != student["id"] or not row["active"]:
            continue
        study_visibility(user, query, {"foreground": True})
        row.update(active=False, ended_at=now())
        name, subject, topic = student["full_name"], row["subject"], row["topic"]
        minutes = session_row(row)["duration_seconds"] // 60
        event(student, "lesson_finished", "Dersi bitirdi", f"{name} {topic or subject or 'dersini'} çalışmasını bitirdi ({minutes} dk).", subject, topic)
        # Meraklı gives a review of what was studied; studying the same topic again completes it.
        for work in HOMEWORK:
            if work["student_id"] == student["id"] and not work["completed"] and (work["subject"], work["topic"]) == (subject, topic):
                work.update(completed=True, status="tamamlandi")
        if topic or subject:
            due = time.strftime("%Y-%m-%d", time.localtime(now() + 86400))
            HOMEWORK.append({"id": f"h{len(HOMEWORK) + 1}", "student_id": student["id"], "title": "Tekrar: " + (topic or subject),
                             "subject": subject, "topic": topic, "due_date": due, "completed": False, "status": "bekliyor",
                             "description": f"{topic or subject} konusunu Meraklı ile yeniden anlat ve üç soru çöz.", "created_at": stamp(now())})
            event(student, "homework", "Yeni ödev", f"{name} için yeni ödev: {HOMEWORK[-1]['title']}", subject, topic, HOMEWORK[-1]["id"])
    return {}


@route("GET", "/parent/report")
def parent_report(user, query, body):
    student = linked(user, query.get("student_id", ""))
    sessions = [session_row(r) for r in reversed(SESSIONS) if r["student_id"] == student["id"]]
    active = next((r for r in sessions if r["active"]), None)
    records = devices_of(student["id"])
    seen = next((r for r in records if r["online"]), None)
    live = {"activity": "lesson", "subject": active["subject"], "topic": active["topic"], "last_seen": now()} if active else \
        {k: seen.get(k, "") for k in ("activity", "subject", "topic", "last_seen")} if seen else None
    return {"student": selected(student), "live": live, "sessions": sessions,
            "homework": [h for h in reversed(HOMEWORK) if h["student_id"] == student["id"]], "devices": records}


# The student's policy; the desktop stand-in follows it.
POLICY = {"device_monitor_enabled": True, "emergency_stop": False, "apps_visible": True, "enforced_study_mode": True}


def selected(student):
    return dict(public(student), policy=POLICY, window_controls_allowed=True)


# Stand-in: the desktop computer is not rebuilt here. A heartbeat (what the desktop app would send
# with the student's token) keeps one record per connection; a parent's command is stored pending,
# the computer acknowledges it on the second refresh after it was sent while it is online, and a
# command still pending when its computer goes offline expires.
DEVICES = {}  # device_id -> record


@route("POST", "/desktop/heartbeat")
def desktop_heartbeat(user, query, body):
    student = student_of(user)
    record = DEVICES.get(str(body.get("device_id", ""))) or {"device_id": secrets.token_hex(8), "student_id": student["id"], "command": None, "history": []}
    record.update({k: body[k] for k in ("machine_id", "device_name", "activity", "subject", "topic", "programs", "restore_controls", "window_controls", "archive_peer") if k in body})
    record.update(online=bool(body.get("online", True)), last_seen=now())
    record["history"].append({"title": activity_title(record), "created_at": stamp(now())})
    DEVICES[record["device_id"]] = record
    return {"device_id": record["device_id"]}


def activity_title(record):
    words = {"study": "Çalışıyor", "lesson": "Çalışıyor", "video": "Video ders izliyor", "break": "Mola veriyor"}
    return " · ".join(x for x in (words.get(record.get("activity"), "Uygulama açık"), record.get("topic", "")) if x)


def devices_of(student_id):
    for record in DEVICES.values():
        command = record["command"]
        if record["student_id"] != student_id or not command or command["status"] != "pending":
            continue
        command["refreshes"] += 1
        if not record["online"]:
            command["status"] = "expired"
        elif command["refreshes"] >= 2:
            command["status"] = "acknowledged"
            program = command.get("program") or {}
            if command["type"] == "close_program":
                record["programs"] = [p for p in record.get("programs", []) if p.get("name") != program.get("name")]
            elif command["type"] == "close_merakli":
                record.update(activity="closing", online=False)
    rows = [dict({k: v for k, v in r.items() if k not in ("history", "student_id")}, machine_id=r.get("machine_id") or r["device_id"])
            for r in DEVICES.values() if r["student_id"] == student_id]
    return sorted(rows, key=lambda r: -r["last_seen"])


def device_of(user, body_or_query):
    student = linked(user, str(body_or_query.get("student_id", "")))
    record = DEVICES.get(str(body_or_query.get("device_id", "")))
    if record is None or record["student_id"] != student["id"]:
        raise Refused(404, "Bilgisayar bulunamadı.")
    return student, record


@route("GET", "/parent/devices")
def parent_devices(user, query, body):
    student = linked(user, query.get("student_id", ""))
    return {"data": devices_of(student["id"]), "student": selected(student)}


@route("POST", "/parent/devices/command")
def parent_device_command(user, query, body):
    student, record = device_of(user, body)
    if not record["online"]:
        raise Refused(409, "Bilgisayar çevrimdışı; komut gönderilemedi.")
    if body.get("action") not in ("restore", "minimize", "fullscreen", "close_program", "close_merakli"):
        raise Refused(400, "Bilinmeyen komut.")
    record["command"] = {"type": body["action"], "status": "pending", "program": body.get("program"), "refreshes": 0}
    return {"message": "Komut gönderildi."}


@route("GET", "/parent/devices/apps")
def parent_device_apps(user, query, body):
    student = linked(user, query.get("student_id", ""))
    wanted = query.get("device_id", "")
    return {"data": {r["device_id"]: r.get("programs", []) for r in DEVICES.values()
                     if r["student_id"] == student["id"] and wanted in ("", r["device_id"])}}


@route("GET", "/parent/devices/archive")
def parent_device_archive(user, query, body):
    student, record = device_of(user, query)
    if not record.get("archive_peer"):
        raise Refused(403, "Bu bilgisayarın arşivi açık değil.")
    return {"data": list(reversed(record["history"]))}


@route("GET", "/parent/homework")
def parent_homework(user, query, body):
    work = next((h for h in HOMEWORK if h["id"] == query.get("id")), None)
    if work is None:
        raise Refused(404, "Ödev bulunamadı.")
    linked(user, work["student_id"])
    return {"data": work}


def people(user):
    students = set(LINKS.get(user["id"], ()))
    adults = {a for a, s in LINKS.items() if a != user["id"] and students & set(s)}
    return [public(USERS[i]) for i in sorted(students | adults)]


def conversation(user, row):
    peer = USERS[next(m for m in row["members"] if m != user["id"])]
    return {"id": row["id"], "name": peer["full_name"], "peer_id": peer["id"], "messages": row["messages"]}


PACKAGES = [("ilkokul", "İlkokul paketi", "1-4. sınıf", 349), ("ortaokul", "Ortaokul paketi", "5-8. sınıf", 449),
            ("lise", "Lise paketi", "9-12. sınıf", 549), ("mezun", "Sınav hazırlık paketi", "Mezun", 649)]


@route("GET", "/parent/module")
def parent_module(user, query, body):
    key, page = query.get("key", ""), max(1, int(query.get("page") or 1))
    extra = {}
    if key == "notifications":
        rows = notices(user)
    elif key == "subscriptions":
        # Billing is a stand-in that sells nothing, so no student has an active package.
        rows = [{"student_name": USERS[s]["full_name"], "package_name": "Paket yok", "active": False, "ends_at": ""} for s in sorted(LINKS.get(user["id"], ()))]
    elif key == "packages":
        rows = [{"id": i, "title": t, "grade": g, "monthly_price": m, "yearly_price": m * 10} for i, t, g, m in PACKAGES]
    elif key == "conversations":
        rows = [dict(conversation(user, c), title=conversation(user, c)["name"]) for c in CONVERSATIONS if user["id"] in c["members"]]
        extra["people"] = people(user)
    elif key == "explore":
        rows = [{"title": u["title"], "subject": u["subject"], "grade": u["grade"], "description": u["summary"]} for u in units()]
    elif key == "support_tickets":
        rows = []
    else:
        raise Refused(404, "Bu bölüm bulunamadı.")
    return dict(extra, data=rows[(page - 1) * PAGE:page * PAGE], has_more=len(rows) > page * PAGE)


@route("POST", "/parent/conversations")
def parent_conversations(user, query, body):
    peer = str(body.get("peer_id", ""))
    if not any(p["id"] == peer for p in people(user)):
        raise Refused(404, "Bu kişiyle görüşme başlatılamaz.")
    row = next((c for c in CONVERSATIONS if set(c["members"]) == {user["id"], peer}), None)
    if row is None:
        row = {"id": f"c{len(CONVERSATIONS) + 1}", "members": [user["id"], peer], "messages": []}
        CONVERSATIONS.append(row)
    return {"data": conversation(user, row)}


@route("GET", "/parent/messages")
def parent_messages(user, query, body):
    row = next((c for c in CONVERSATIONS if c["id"] == query.get("conversation_id") and user["id"] in c["members"]), None)
    if row is None:
        raise Refused(404, "Görüşme bulunamadı.")
    return {"data": conversation(user, row)}


@route("GET", "/parent/profile")
def parent_profile(user, query, body):
    return {"data": {"title": "Hesabım", "full_name": user["full_name"], "email": user["email"], "role": user["role"]}}


def normalize(text):
    text = text.replace("I", "ı").replace("İ", "i").lower()
    return text.translate(str.maketrans("ışçğöüâîû", "iscgouaiu")).replace("\u0307", "")


def units():
    with open(LESSONS, encoding="utf-8") as f:
        return json.load(f)["units"]


def unit_for(text, subject="", grade=""):
    """The bundled unit whose title the text names, preferring the student's grade."""
    said = normalize(text)
    found = [u for u in units() if (not subject or u["subject"] == subject)
             and (normalize(u["title"]) in said or all(w in said for w in normalize(u["title"]).split() if len(w) > 2))]
    return next((u for u in found if u["grade"] == grade), found[0] if found else None)


PROFILES = {}  # student id -> {subject, topic, approved, proposal}


@route("POST", "/mobile/study-profile")
def study_profile(user, query, body):
    student = student_of(user)
    profile = PROFILES.setdefault(student["id"], {"subject": "", "topic": "", "approved": False, "proposal": None})
    for key in ("subject", "topic"):
        if isinstance(body.get(key), str):
            profile[key] = body[key].strip()
    profile["approved"] = bool(body.get("approved"))
    profile["proposal"] = None
    if not profile["approved"] and profile["subject"] and profile["topic"]:
        unit = unit_for(profile["topic"], profile["subject"], student["grade_level"])
        profile["proposal"] = {"subject": profile["subject"], "topic": unit["title"] if unit else profile["topic"][:1].upper() + profile["topic"][1:]}
    return dict(profile)


def plan_of(student):
    profile = PROFILES.get(student["id"], {})
    plan = [profile.get("topic", "")] if profile.get("approved") else []
    token = hashlib.sha1(f"{profile.get('subject')}|{plan}".encode()).hexdigest()[:8]
    return profile.get("subject", ""), plan, token


@route("GET", "/mobile/merakli/plan-token")
def plan_token(user, query, body):
    return {"token": plan_of(student_of(user))[2]}


TEACHER = {}  # student id -> {phase, step, topic, subject, last}


@route("POST", "/mobile/merakli/teacher")
def teacher(user, query, body):
    """The guided lesson, a small state machine over idle -> teach -> practice -> quiz -> complete."""
    student = student_of(user)
    subject, plan, token = plan_of(student)
    if body.get("subject") not in ("", "auto", None):
        subject = body["subject"]
    session = TEACHER.setdefault(student["id"], {"phase": "idle", "step": 0, "topic": "", "subject": subject, "last": None})
    op, said = body.get("op", ""), str(body.get("text", "")).strip()
    # Practice and quiz wait for the student's answer; other operations repeat the question.
    if session["last"] and (op == "retry" or (session["phase"] in ("practice", "quiz") and op not in ("utterance", "open"))):
        return session["last"]
    topic = plan[0] if plan else session["topic"] or said
    unit = unit_for(topic, subject, student["grade_level"]) or unit_for(topic)
    steps = unit["steps"] if unit else [f"{topic} konusunun temel kavramlarını bir örnekle tanıyalım."]
    phase, text, auto, awaiting = session["phase"], "", "", False
    if op == "open":
        # The session as it stands, with today's plan; nothing advances.
        last = session["last"] or {}
        text, auto, awaiting = last.get("text", ""), last.get("auto_next", ""), last.get("awaiting_reply", False)
    elif op == "pause":
        text, awaiting = "Dersi burada durdurduk, {student_name}. Hazır olduğunda “devam” de; kaldığımız yerden sürdürelim.", True
    elif phase in ("idle", "complete"):
        if not topic:
            text, awaiting, phase = "Hangi konuyu çalışmak istediğini söyler misin, {student_name}?", True, "idle"
        else:
            session.update(topic=unit["title"] if unit else topic, subject=unit["subject"] if unit else subject, step=0)
            phase, text, auto = "teach", f"{session['topic']}: {unit['summary'] if unit else ''}\n\n1. {steps[0]}".replace(": \n", ":\n"), "next"
    elif phase == "teach":
        session["step"] += 1
        if session["step"] < len(steps):
            text, auto = f"{session['step'] + 1}. {steps[session['step']]}", "next"
        else:
            phase, text, awaiting = "practice", f"Şimdi sıra sende, {{student_name}}: {session['topic']} konusunda öğrendiğini kendi örneğinle anlatır mısın?", True
    elif phase == "practice":
        phase, text, awaiting = "quiz", f"“{said}” dedin; güzel bir deneme. Son soru: {steps[-1]} Bunu nasıl yaparsın?", True
    else:
        phase, text = "complete", f"Harika iş çıkardın {{student_name}}! {session['topic']} konusunu bugün tamamladık."
    session["phase"] = phase
    view = {"subject": session["subject"] or subject, "topic": session["topic"], "text": text, "auto_next": auto, "awaiting_reply": awaiting,
            "previous_activity": session["topic"] if phase not in ("idle", "complete") else "", "phase": phase, "daily_plan": plan,
            "plan_label": f"Günlük plan · {subject} · {plan[0]}" if plan else "", "plan_token": token}
    session["last"] = view
    return view


SHARED = {}  # student id -> {revision, value}


@route("GET", "/mobile/merakli/shared")
def shared_get(user, query, body):
    return SHARED.get(student_of(user)["id"], {"revision": "0", "value": None})


@route("POST", "/mobile/merakli/shared")
def shared_push(user, query, body):
    student = student_of(user)
    record = {"revision": str(int(SHARED.get(student["id"], {"revision": "0"})["revision"]) + 1), "value": body.get("value")}
    SHARED[student["id"]] = record
    return record


# Stand-in: the AI answer is not rebuilt here. It is made from the question: the bundled lesson the
# question names when there is one, else the question's own words turned into steps to follow.
@route("POST", "/mobile/merakli/ask")
def ask(user, query, body):
    student_of(user)
    question, grade = str(body.get("question", "")).strip(), str(body.get("grade", ""))
    unit = unit_for(question, grade=grade) or unit_for(question)
    if unit:
        answer = f"{unit['title']} ({unit['subject']}): {unit['summary']} " + " ".join(f"{i + 1}. {step}" for i, step in enumerate(unit["steps"]))
    else:
        words = [w for w in question.rstrip("?.!").split() if len(w) > 3]
        answer = f"“{question}” sorusunu adım adım düşünelim. Önce {', '.join(words[:3]) or 'sorudaki bilgileri'} üzerine ne bildiğini yaz. " \
                 f"Sonra bunları birbirine bağlayan kuralı bul ve bir örnekle dene. {len(body.get('history') or [])} önceki mesajımızı da hesaba kattım."

    def send(handler):
        handler.send_response(200)
        handler.send_header("Content-Type", "application/x-ndjson; charset=utf-8")
        handler.end_headers()
        for word in answer.split(" "):
            handler.wfile.write((json.dumps({"delta": word + " "}, ensure_ascii=False) + "\n").encode())
            handler.wfile.flush()
        handler.wfile.write(b'{"done": true}\n')
    return send


# Stand-in: the cloud voice is not rebuilt here. It answers a short WAV (16-bit mono PCM, 8 kHz),
# a tone whose length follows the text and whose pitch follows the speed.
@route("POST", "/mobile/merakli/voice")
def voice(user, query, body):
    import base64, math, struct
    rate, text, speed = 8000, str(body.get("text", "")), float(body.get("speed") or 1)
    count = int(rate * min(1.5, 0.02 * len(text) / speed))
    pcm = b"".join(struct.pack("<h", int(3000 * math.sin(2 * math.pi * 220 * speed * i / rate))) for i in range(count))
    header = b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) + b"data" + struct.pack("<I", len(pcm))
    return {"audio": base64.b64encode(header + pcm).decode()}


# Stand-in: push is not rebuilt here. The config only names this stand-in; the app stores it and
# registers its token, which is kept per user.
PUSH_TOKENS = {}  # user id -> {token, enabled}


@route("GET", "/mobile/push-config")
def push_config(user, query, body):
    return {"enabled": True, "app_id": "1:0:android:0", "api_key": "stand-in", "project_id": "mimetro-stand-in", "sender_id": "0"}


@route("POST", "/mobile/push-token")
def push_token(user, query, body):
    if str(body.get("user_id", "")) != user["id"]:
        raise Refused(403, "Bu cihaz başka bir hesaba bağlı.")
    PUSH_TOKENS[user["id"]] = {"token": str(body.get("token", "")), "enabled": bool(body.get("enabled"))}
    return {}


@route("GET", "/mobile/push-token")
def push_token_stored(user, query, body):
    return PUSH_TOKENS.get(user["id"], {})


@route("GET", "/mobile/study-notifications")
def study_notifications(user, query, body):
    return {"data": notices(user)[:50]}


# Stand-in: billing is not rebuilt here. Every account is unpaid, so access is never allowed.
@route("GET", "/billing/access")
def billing_access(user, query, body):
    return {"allowed": False, "expired": False, "packages_url": "/paketler"}


# Stand-in: no payment is taken, so buying a package never grants access.
@route("POST", "/billing/checkout")
def billing_checkout(user, query, body):
    raise Refused(402, "Ödeme alınamadı; paket etkinleşmedi.")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_method(self, method):
        url = urlparse(self.path)
        found = ROUTES.get((method, url.path))
        if found is None:
            return self.answer(404, {"message": "Bulunamadı."})
        handler, needs_user = found
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        except ValueError:
            return self.answer(400, {"message": "Geçersiz istek."})
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        with LOCK:
            user = USERS.get(TOKENS.get(token, ""))
            if needs_user and user is None:
                return self.answer(401, {"message": "Oturumun sona erdi, yeniden giriş yap."})
            try:
                result = handler(user, {k: v[-1] for k, v in parse_qs(url.query).items()}, body)
            except Refused as refused:
                return self.answer(refused.status, {"message": str(refused)})
        if callable(result):
            return result(self)
        self.answer(200, result)

    def do_GET(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("MIMETRO_PORT", "8765"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
