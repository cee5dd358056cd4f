/*
 * Holds the server side of a calling and social app as Kotlin string constants: PHP endpoint
 * scripts plus the MySQL schema they use. Each endpoint pulls in config.php for its PDO connection
 * and FCM push sender, then reads JSON or query parameters and answers with JSON. The call_logs
 * row is the shared state of a call: initiate_call creates it as RINGING, notify_ringing,
 * answer_call, webrtc_signal and end_call change its status and append SDP and ICE data, and
 * check_pending_calls and check_call_status poll it. Every PHP dollar sign is written as ${'$'}
 * because Kotlin raw strings still interpolate a bare $.
 */
package com.example.data.remote

/**
 * No constant refers to another at the Kotlin level; the scripts are tied together only by the
 * file name in require_once 'config.php', so wherever they are written out, CONFIG_PHP must be
 * reachable under exactly that name.
 */
object PhpScriptExporter {

    /**
     * getDbConnection sets exception error mode so any later failed execute throws instead of
     * returning false; a failed connect echoes JSON and exits, so callers never see null.
     * getGoogleAccessToken builds an RS256 JWT from the service account file, base64url-encodes it
     * by swapping +/ and dropping =, signs it, and trades it for an access token lasting up to
     * 3600 seconds. It returns null when the file, private key, signature or token is missing.
     * sendFcmCallNotification fetches a new token on every call, casts each data value to a
     * string, and returns false or the raw curl response.
     */
    val CONFIG_PHP = """<?php
// config.php - Configurações de Conexão com Banco MySQL e Firebase FCM HTTP v1
header('Content-Type: application/json; charset=utf-8');

define('DB_HOST', 'localhost');
define('DB_USER', 'seu_usuario_db');
define('DB_PASS', 'sua_senha_db');
define('DB_NAME', 'sampleapp_db');

// Caminho para a chave privada baixada no Firebase Console (Contas de serviço -> Gerar nova chave privada)
define('SERVICE_ACCOUNT_FILE', __DIR__ . '/service-account.json');

function getDbConnection() {
    try {
        ${'$'}pdo = new PDO("mysql:host=" . DB_HOST . ";dbname=" . DB_NAME . ";charset=utf8mb4", DB_USER, DB_PASS);
        ${'$'}pdo->setAttribute(PDO::ATTR_ERRMODE, PDO::ERRMODE_EXCEPTION);
        return ${'$'}pdo;
    } catch (PDOException ${'$'}e) {
        echo json_encode(["success" => false, "message" => "Erro no banco: " . ${'$'}e->getMessage()]);
        exit();
    }
}

// Gera o Token OAuth2 do Google para enviar Push FCM HTTP v1 oficial
function getGoogleAccessToken() {
    if (!file_exists(SERVICE_ACCOUNT_FILE)) return null;
    ${'$'}sa = json_decode(file_get_contents(SERVICE_ACCOUNT_FILE), true);
    if (!${'$'}sa || !isset(${'$'}sa['private_key'])) return null;

    ${'$'}header = json_encode(['alg' => 'RS256', 'typ' => 'JWT']);
    ${'$'}now = time();
    ${'$'}payload = json_encode([
        'iss' => ${'$'}sa['client_email'],
        'sub' => ${'$'}sa['client_email'],
        'aud' => 'https://oauth2.googleapis.com/token',
        'iat' => ${'$'}now,
        'exp' => ${'$'}now + 3600,
        'scope' => 'https://www.googleapis.com/auth/firebase.messaging'
    ]);

    ${'$'}b64Header = str_replace(['+', '/', '='], ['-', '_', ''], base64_encode(${'$'}header));
    ${'$'}b64Payload = str_replace(['+', '/', '='], ['-', '_', ''], base64_encode(${'$'}payload));

    ${'$'}sig = '';
    if (!openssl_sign(${'$'}b64Header . "." . ${'$'}b64Payload, ${'$'}sig, ${'$'}sa['private_key'], 'SHA256')) return null;
    ${'$'}b64Sig = str_replace(['+', '/', '='], ['-', '_', ''], base64_encode(${'$'}sig));

    ${'$'}jwt = ${'$'}b64Header . "." . ${'$'}b64Payload . "." . ${'$'}b64Sig;

    ${'$'}ch = curl_init('https://oauth2.googleapis.com/token');
    curl_setopt(${'$'}ch, CURLOPT_RETURNTRANSFER, true);
    curl_setopt(${'$'}ch, CURLOPT_POST, true);
    curl_setopt(${'$'}ch, CURLOPT_POSTFIELDS, http_build_query([
        'grant_type' => 'urn:ietf:params:oauth:grant-type:jwt-bearer',
        'assertion' => ${'$'}jwt
    ]));
    ${'$'}res = curl_exec(${'$'}ch);
    curl_close(${'$'}ch);

    ${'$'}data = json_decode(${'$'}res, true);
    return ${'$'}data['access_token'] ?? null;
}

function sendFcmCallNotification(${'$'}targetFcmToken, ${'$'}callerId, ${'$'}callerName, ${'$'}callerAvatar, ${'$'}callType, ${'$'}callId) {
    if (empty(${'$'}targetFcmToken) || !file_exists(SERVICE_ACCOUNT_FILE)) return false;
    ${'$'}sa = json_decode(file_get_contents(SERVICE_ACCOUNT_FILE), true);
    ${'$'}projectId = ${'$'}sa['project_id'] ?? '';
    ${'$'}accessToken = getGoogleAccessToken();
    if (!${'$'}accessToken || empty(${'$'}projectId)) return false;

    ${'$'}url = "https://fcm.googleapis.com/v1/projects/{${'$'}projectId}/messages:send";
    ${'$'}payload = [
        'message' => [
            'token' => ${'$'}targetFcmToken,
            'data' => [
                'type' => 'incoming_call',
                'call_id' => (string)${'$'}callId,
                'caller_id' => (string)${'$'}callerId,
                'caller_name' => (string)${'$'}callerName,
                'caller_avatar' => (string)${'$'}callerAvatar,
                'call_type' => (string)${'$'}callType
            ],
            'android' => ['priority' => 'HIGH']
        ]
    ];

    ${'$'}ch = curl_init();
    curl_setopt(${'$'}ch, CURLOPT_URL, ${'$'}url);
    curl_setopt(${'$'}ch, CURLOPT_POST, true);
    curl_setopt(${'$'}ch, CURLOPT_HTTPHEADER, ['Authorization: Bearer ' . ${'$'}accessToken, 'Content-Type: application/json']);
    curl_setopt(${'$'}ch, CURLOPT_RETURNTRANSFER, true);
    curl_setopt(${'$'}ch, CURLOPT_POSTFIELDS, json_encode(${'$'}payload));
    ${'$'}result = curl_exec(${'$'}ch);
    curl_close(${'$'}ch);
    return ${'$'}result;
}
?>"""

    /**
     * Needs id, username and email. The two conflict queries exclude rows with the same id, so a
     * user can re-register with their own username and email. The upsert then hits the primary key
     * and changes only name, plus fcm_token when one was sent, so stored username and email are
     * never changed here. Example: row "a1"/"ana" re-registering as "a1"/"ana" with name "Ana B"
     * passes both checks and updates just the name. An empty token leaves the stored one
     * untouched.
     */
    val REGISTER_PHP = """<?php
// register.php - Registrar / Atualizar usuário no servidor https://api.sampleapp.example
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true);

${'$'}id = ${'$'}data['id'] ?? '';
${'$'}username = ${'$'}data['username'] ?? '';
${'$'}name = ${'$'}data['name'] ?? '';
${'$'}email = ${'$'}data['email'] ?? '';
${'$'}fcmToken = ${'$'}data['fcm_token'] ?? null;

if (empty(${'$'}id) || empty(${'$'}username) || empty(${'$'}email)) {
    echo json_encode(["success" => false, "message" => "Parâmetros obrigatórios ausentes"]);
    exit();
}

${'$'}pdo = getDbConnection();
${'$'}conflict = ${'$'}pdo->prepare("SELECT id FROM users WHERE username = ? AND id <> ? LIMIT 1");
${'$'}conflict->execute([${'$'}username, ${'$'}id]);
if (${'$'}conflict->fetch(PDO::FETCH_ASSOC)) {
    echo json_encode(["success" => false, "message" => "Este usuario ja esta em uso"]);
    exit();
}
${'$'}conflict = ${'$'}pdo->prepare("SELECT id FROM users WHERE email = ? AND id <> ? LIMIT 1");
${'$'}conflict->execute([${'$'}email, ${'$'}id]);
if (${'$'}conflict->fetch(PDO::FETCH_ASSOC)) {
    echo json_encode(["success" => false, "message" => "Este e-mail ja esta em uso"]);
    exit();
}

if (!empty(${'$'}fcmToken)) {
    ${'$'}stmt = ${'$'}pdo->prepare("INSERT INTO users (id, username, name, email, fcm_token) VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), fcm_token = VALUES(fcm_token)");
    ${'$'}stmt->execute([${'$'}id, ${'$'}username, ${'$'}name, ${'$'}email, ${'$'}fcmToken]);
} else {
    ${'$'}stmt = ${'$'}pdo->prepare("INSERT INTO users (id, username, name, email) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name)");
    ${'$'}stmt->execute([${'$'}id, ${'$'}username, ${'$'}name, ${'$'}email]);
}

echo json_encode(["success" => true, "message" => "Usuário registrado com sucesso"]);
?>"""

    val UPDATE_FCM_TOKEN_PHP = """<?php
// update_fcm_token.php - Atualizar token FCM do usuário no MySQL
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true) ?: [];

${'$'}userId = ${'$'}data['user_id'] ?? ${'$'}_REQUEST['user_id'] ?? ${'$'}_POST['user_id'] ?? '';
${'$'}fcmToken = ${'$'}data['fcm_token'] ?? ${'$'}_REQUEST['fcm_token'] ?? ${'$'}_POST['fcm_token'] ?? '';

if (empty(${'$'}userId) || empty(${'$'}fcmToken)) {
    echo json_encode(["success" => false, "message" => "user_id e fcm_token são obrigatórios"]);
    exit();
}

${'$'}pdo = getDbConnection();

// Tenta atualizar primeiro
${'$'}stmt = ${'$'}pdo->prepare("UPDATE users SET fcm_token = ? WHERE id = ?");
${'$'}stmt->execute([${'$'}fcmToken, ${'$'}userId]);

if (${'$'}stmt->rowCount() === 0) {
    // Verifica se usuário realmente não existe
    ${'$'}checkStmt = ${'$'}pdo->prepare("SELECT id FROM users WHERE id = ?");
    ${'$'}checkStmt->execute([${'$'}userId]);
    if (!${'$'}checkStmt->fetch()) {
        ${'$'}cleanUser = preg_replace('/[^a-zA-Z0-9]/', '', ${'$'}userId);
        ${'$'}shortId = substr(${'$'}cleanUser, 0, 10);
        ${'$'}randomSuffix = rand(1000, 9999);
        ${'$'}username = "usr_" . strtolower(${'$'}shortId) . "_" . ${'$'}randomSuffix;
        ${'$'}email = ${'$'}cleanUser . "_" . ${'$'}randomSuffix . "@app.local";

        ${'$'}insertStmt = ${'$'}pdo->prepare("INSERT INTO users (id, username, name, email, fcm_token) VALUES (?, ?, ?, ?, ?)");
        ${'$'}insertStmt->execute([${'$'}userId, ${'$'}username, "User " . ${'$'}shortId, ${'$'}email, ${'$'}fcmToken]);
    }
}

echo json_encode(["success" => true, "message" => "FCM token atualizado com sucesso no MySQL"]);
?>"""

    /**
     * With user_id, returns up to 50 newest users other than the viewer, leaving out anyone the
     * viewer has blocked (not those who blocked the viewer). The follows LEFT JOIN sets
     * is_following to 1 or 0. Without user_id, it returns the newest 50 with is_following fixed at
     * 0. Email is always replaced by '' in both queries. The loop works by reference so each row's
     * 0/1 becomes a JSON true/false.
     */
    val SUGGESTIONS_PHP = """<?php
// suggestions.php - Retorna sugestões de usuários no servidor MySQL
require_once 'config.php';

${'$'}userId = ${'$'}_GET['user_id'] ?? '';

${'$'}pdo = getDbConnection();
if (!empty(${'$'}userId)) {
    ${'$'}stmt = ${'$'}pdo->prepare("
        SELECT u.id, u.username, u.name, '' AS email, u.avatar_url, u.bio,
        CASE WHEN f.id IS NOT NULL THEN 1 ELSE 0 END AS is_following
        FROM users u
        LEFT JOIN follows f ON f.follower_id = ? AND f.following_id = u.id
        LEFT JOIN blocks b ON b.blocker_id = ? AND b.blocked_id = u.id
        WHERE u.id != ? AND b.id IS NULL
        ORDER BY u.created_at DESC LIMIT 50
    ");
    ${'$'}stmt->execute([${'$'}userId, ${'$'}userId, ${'$'}userId]);
} else {
    ${'$'}stmt = ${'$'}pdo->query("SELECT id, username, name, '' AS email, avatar_url, bio, 0 AS is_following FROM users ORDER BY created_at DESC LIMIT 50");
}
${'$'}users = ${'$'}stmt->fetchAll(PDO::FETCH_ASSOC);

foreach (${'$'}users as &${'$'}u) {
    ${'$'}u['is_following'] = (bool)(${'$'}u['is_following'] ?? false);
}

echo json_encode(["success" => true, "data" => ${'$'}users]);
?>"""

    /**
     * Same row shape, block filtering and is_following flag as suggestions, but keeps only users
     * whose name or username contains the query, sorted by name and capped at 50. The query is
     * wrapped in % without escaping, so an empty query becomes '%%' and matches every row. A % or
     * _ typed by the user acts as a wildcard.
     */
    val SEARCH_USERS_PHP = """<?php
// search_users.php - Pesquisar usuários no MySQL
require_once 'config.php';

${'$'}userId = ${'$'}_GET['user_id'] ?? '';
${'$'}query = ${'$'}_GET['query'] ?? '';

${'$'}pdo = getDbConnection();
${'$'}likeQuery = '%' . ${'$'}query . '%';

if (!empty(${'$'}userId)) {
    ${'$'}stmt = ${'$'}pdo->prepare("
        SELECT u.id, u.username, u.name, '' AS email, u.avatar_url, u.bio,
        CASE WHEN f.id IS NOT NULL THEN 1 ELSE 0 END AS is_following
        FROM users u
        LEFT JOIN follows f ON f.follower_id = ? AND f.following_id = u.id
        LEFT JOIN blocks b ON b.blocker_id = ? AND b.blocked_id = u.id
        WHERE u.id != ? AND b.id IS NULL AND (u.name LIKE ? OR u.username LIKE ?)
        ORDER BY u.name ASC LIMIT 50
    ");
    ${'$'}stmt->execute([${'$'}userId, ${'$'}userId, ${'$'}userId, ${'$'}likeQuery, ${'$'}likeQuery]);
} else {
    ${'$'}stmt = ${'$'}pdo->prepare("SELECT id, username, name, '' AS email, avatar_url, bio, 0 AS is_following FROM users WHERE name LIKE ? OR username LIKE ? ORDER BY name ASC LIMIT 50");
    ${'$'}stmt->execute([${'$'}likeQuery, ${'$'}likeQuery]);
}
${'$'}users = ${'$'}stmt->fetchAll(PDO::FETCH_ASSOC);

foreach (${'$'}users as &${'$'}u) {
    ${'$'}u['is_following'] = (bool)(${'$'}u['is_following'] ?? false);
}

echo json_encode(["success" => true, "data" => ${'$'}users]);
?>"""

    val INITIATE_CALL_PHP = """<?php
// initiate_call.php - Endpoint para disparar ligação via Firebase FCM
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true);

${'$'}callerId = ${'$'}data['caller_id'] ?? '';
${'$'}receiverId = ${'$'}data['receiver_id'] ?? '';
${'$'}callType = ${'$'}data['call_type'] ?? 'VIDEO';

if (empty(${'$'}callerId) || empty(${'$'}receiverId)) {
    echo json_encode(["success" => false, "message" => "IDs incompletos"]);
    exit();
}

${'$'}pdo = getDbConnection();

// Quem bloqueou o chamador não recebe a chamada
${'$'}stmtBlock = ${'$'}pdo->prepare("SELECT id FROM blocks WHERE blocker_id = ? AND blocked_id = ? LIMIT 1");
${'$'}stmtBlock->execute([${'$'}receiverId, ${'$'}callerId]);
if (${'$'}stmtBlock->fetch(PDO::FETCH_ASSOC)) {
    echo json_encode(["success" => false, "message" => "Este usuário não aceita chamadas suas"]);
    exit();
}

// Buscar dados do chamador (auto-criar se não existir ainda no MySQL)
${'$'}stmtCaller = ${'$'}pdo->prepare("SELECT name, avatar_url FROM users WHERE id = ?");
${'$'}stmtCaller->execute([${'$'}callerId]);
${'$'}caller = ${'$'}stmtCaller->fetch(PDO::FETCH_ASSOC);
if (!${'$'}caller) {
    ${'$'}insCaller = ${'$'}pdo->prepare("INSERT IGNORE INTO users (id, username, name, email) VALUES (?, ?, 'Chamador', CONCAT(?, '@app.local'))");
    ${'$'}insCaller->execute([${'$'}callerId, ${'$'}callerId, ${'$'}callerId]);
    ${'$'}caller = ['name' => 'Chamador', 'avatar_url' => ''];
}

// Buscar dados do recebedor (auto-criar se não existir ainda no MySQL)
${'$'}stmtReceiver = ${'$'}pdo->prepare("SELECT fcm_token FROM users WHERE id = ?");
${'$'}stmtReceiver->execute([${'$'}receiverId]);
${'$'}receiver = ${'$'}stmtReceiver->fetch(PDO::FETCH_ASSOC);
if (!${'$'}receiver) {
    ${'$'}insReceiver = ${'$'}pdo->prepare("INSERT IGNORE INTO users (id, username, name, email) VALUES (?, ?, 'Recebedor', CONCAT(?, '@app.local'))");
    ${'$'}insReceiver->execute([${'$'}receiverId, ${'$'}receiverId, ${'$'}receiverId]);
    ${'$'}receiver = ['fcm_token' => ''];
}

${'$'}callId = "call_" . time() . "_" . bin2hex(random_bytes(16));

// Salvar log da chamada
${'$'}stmtLog = ${'$'}pdo->prepare("INSERT INTO call_logs (call_id, caller_id, receiver_id, call_type, status) VALUES (?, ?, ?, ?, 'RINGING')");
${'$'}stmtLog->execute([${'$'}callId, ${'$'}callerId, ${'$'}receiverId, ${'$'}callType]);

// Disparar Push FCM se token estiver preenchido
if (!empty(${'$'}receiver['fcm_token'])) {
    sendFcmCallNotification(
        ${'$'}receiver['fcm_token'],
        ${'$'}callerId,
        ${'$'}caller['name'],
        ${'$'}caller['avatar_url'] ?? '',
        ${'$'}callType,
        ${'$'}callId
    );
}

echo json_encode([
    "success" => true,
    "message" => "Chamada registrada com sucesso",
    "data" => [
        "call_id" => ${'$'}callId,
        "caller_name" => ${'$'}caller['name'],
        "caller_avatar" => ${'$'}caller['avatar_url'] ?? '',
        "status" => "RINGING"
    ]
]);
?>"""

    /**
     * Returns at most one call: the newest one for this receiver that is still RINGING or
     * RINGING_DEVICE and was created within the last 5 minutes. Older ringing rows are skipped,
     * not updated. LEFT JOIN plus COALESCE supplies defaults when the caller has no users row.
     * data is always an array with zero or one element.
     */
    val CHECK_PENDING_CALLS_PHP = """<?php
// check_pending_calls.php - Verifica chamadas recebidas pendentes para o app aberto
require_once 'config.php';

${'$'}userId = ${'$'}_GET['user_id'] ?? '';
if (empty(${'$'}userId)) {
    echo json_encode(["success" => false, "message" => "User ID ausente"]);
    exit();
}

${'$'}pdo = getDbConnection();
${'$'}stmt = ${'$'}pdo->prepare("
    SELECT c.call_id, c.caller_id, COALESCE(u.name, 'Chamador') AS caller_name, COALESCE(u.avatar_url, '') AS caller_avatar, COALESCE(u.username, '') AS caller_username, c.call_type, c.status
    FROM call_logs c
    LEFT JOIN users u ON c.caller_id = u.id
    WHERE c.receiver_id = ? AND c.status IN ('RINGING', 'RINGING_DEVICE') AND c.created_at >= NOW() - INTERVAL 5 MINUTE
    ORDER BY c.created_at DESC LIMIT 1
");
${'$'}stmt->execute([${'$'}userId]);
${'$'}calls = ${'$'}stmt->fetchAll(PDO::FETCH_ASSOC);

echo json_encode(["success" => true, "data" => ${'$'}calls]);
?>"""

    /**
     * Looks up the call id in GET, then REQUEST, then POST. It returns only call_id and status,
     * which is enough for the caller to see ACCEPTED or an end status.
     */
    val CHECK_CALL_STATUS_PHP = """<?php
// check_call_status.php - Verifica status da chamada para o chamador
require_once 'config.php';

${'$'}callId = ${'$'}_GET['call_id'] ?? ${'$'}_REQUEST['call_id'] ?? ${'$'}_POST['call_id'] ?? '';
if (empty(${'$'}callId)) {
    echo json_encode(["success" => false, "message" => "Call ID ausente"]);
    exit();
}

${'$'}pdo = getDbConnection();
${'$'}stmt = ${'$'}pdo->prepare("SELECT call_id, status FROM call_logs WHERE call_id = ?");
${'$'}stmt->execute([${'$'}callId]);
${'$'}call = ${'$'}stmt->fetch(PDO::FETCH_ASSOC);

if (${'$'}call) {
    echo json_encode(["success" => true, "data" => ["call_id" => ${'$'}call['call_id'], "status" => ${'$'}call['status']]]);
} else {
    echo json_encode(["success" => false, "message" => "Chamada não encontrada"]);
}
?>"""

    /**
     * The status = 'RINGING' condition makes this a one-way step: it cannot pull back a call
     * already marked RINGING_DEVICE, ACCEPTED or ended. It replies success even when call_id is
     * missing or matches nothing.
     */
    val NOTIFY_RINGING_PHP = """<?php
// notify_ringing.php - Notifica que o toque está tocando no dispositivo do recebedor
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true);
${'$'}callId = ${'$'}data['call_id'] ?? '';

if (!empty(${'$'}callId)) {
    ${'$'}pdo = getDbConnection();
    ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET status = 'RINGING_DEVICE' WHERE call_id = ? AND status = 'RINGING'");
    ${'$'}stmt->execute([${'$'}callId]);
}
echo json_encode(["success" => true]);
?>"""

    /**
     * Sets ACCEPTED whatever the current status is. It accepts the SDP under sdp_answer or sdp,
     * and the candidate under receiver_ice or candidate. Each candidate is appended to
     * receiver_ice followed by a newline, so the column holds newline-separated candidates and
     * repeated calls add more lines instead of replacing them. The reply always says ACCEPTED,
     * even without a call_id.
     */
    val ANSWER_CALL_PHP = """<?php
// answer_call.php - Atender chamada e atualizar status para ACCEPTED
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true) ?: [];

${'$'}callId = ${'$'}data['call_id'] ?? ${'$'}_REQUEST['call_id'] ?? ${'$'}_POST['call_id'] ?? '';
${'$'}sdp = ${'$'}data['sdp_answer'] ?? ${'$'}data['sdp'] ?? ${'$'}_REQUEST['sdp'] ?? '';
${'$'}candidate = ${'$'}data['receiver_ice'] ?? ${'$'}data['candidate'] ?? ${'$'}_REQUEST['candidate'] ?? '';

if (!empty(${'$'}callId)) {
    ${'$'}pdo = getDbConnection();
    if (!empty(${'$'}sdp)) {
        ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET status = 'ACCEPTED', sdp_answer = ? WHERE call_id = ?");
        ${'$'}stmt->execute([${'$'}sdp, ${'$'}callId]);
    } else {
        ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET status = 'ACCEPTED' WHERE call_id = ?");
        ${'$'}stmt->execute([${'$'}callId]);
    }

    if (!empty(${'$'}candidate)) {
        ${'$'}iceStmt = ${'$'}pdo->prepare("UPDATE call_logs SET receiver_ice = CONCAT(COALESCE(receiver_ice, ''), ?, '\n') WHERE call_id = ?");
        ${'$'}iceStmt->execute([${'$'}candidate, ${'$'}callId]);
    }
}
echo json_encode(["success" => true, "status" => "ACCEPTED"]);
?>"""

    /**
     * Status defaults to ENDED, but the client may send another value, for example a rejection.
     * With call_id, that one row is overwritten unconditionally. Without call_id but with user_id,
     * every call where the user is caller or receiver and still RINGING, RINGING_DEVICE or
     * ACCEPTED is closed at once. With neither id nothing changes, yet success is returned.
     */
    val END_CALL_PHP = """<?php
// end_call.php - Encerrar ou recusar chamada
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true);
${'$'}callId = ${'$'}data['call_id'] ?? ${'$'}_REQUEST['call_id'] ?? ${'$'}_POST['call_id'] ?? '';
${'$'}userId = ${'$'}data['user_id'] ?? ${'$'}_REQUEST['user_id'] ?? ${'$'}_POST['user_id'] ?? '';
${'$'}status = ${'$'}data['status'] ?? ${'$'}_REQUEST['status'] ?? ${'$'}_POST['status'] ?? 'ENDED';

${'$'}pdo = getDbConnection();
if (!empty(${'$'}callId)) {
    ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET status = ? WHERE call_id = ?");
    ${'$'}stmt->execute([${'$'}status, ${'$'}callId]);
} else if (!empty(${'$'}userId)) {
    ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET status = ? WHERE (caller_id = ? OR receiver_id = ?) AND status IN ('RINGING', 'RINGING_DEVICE', 'ACCEPTED')");
    ${'$'}stmt->execute([${'$'}status, ${'$'}userId, ${'$'}userId]);
}
echo json_encode(["success" => true]);
?>"""

    /**
     * Both peers exchange WebRTC data through one call_logs row chosen by action. send_offer and
     * send_answer overwrite the SDP column, and send_answer also sets ACCEPTED. The two ICE
     * actions append the candidate plus a newline to that side's column. get_signals returns the
     * whole row, and data becomes false when the call id matches nothing, because fetch returns
     * false. An unknown action returns success false without touching the row.
     */
    val WEBRTC_SIGNAL_PHP = """<?php
// webrtc_signal.php - Endpoint para sinalização WebRTC (SDP Offer, Answer e ICE Candidates)
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true) ?: [];

${'$'}action = ${'$'}data['action'] ?? ${'$'}_REQUEST['action'] ?? '';
${'$'}callId = ${'$'}data['call_id'] ?? ${'$'}_REQUEST['call_id'] ?? '';
${'$'}sdp = ${'$'}data['sdp'] ?? ${'$'}_REQUEST['sdp'] ?? '';
${'$'}candidate = ${'$'}data['candidate'] ?? ${'$'}_REQUEST['candidate'] ?? '';

if (empty(${'$'}callId)) {
    echo json_encode(["success" => false, "message" => "call_id obrigatório"]);
    exit();
}

${'$'}pdo = getDbConnection();

if (${'$'}action === 'send_offer') {
    ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET sdp_offer = ? WHERE call_id = ?");
    ${'$'}stmt->execute([${'$'}sdp, ${'$'}callId]);
    echo json_encode(["success" => true, "message" => "Offer gravado no MySQL"]);
} else if (${'$'}action === 'send_answer') {
    ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET sdp_answer = ?, status = 'ACCEPTED' WHERE call_id = ?");
    ${'$'}stmt->execute([${'$'}sdp, ${'$'}callId]);
    echo json_encode(["success" => true, "message" => "Answer gravado no MySQL"]);
} else if (${'$'}action === 'add_caller_ice') {
    ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET caller_ice = CONCAT(COALESCE(caller_ice, ''), ?, '\n') WHERE call_id = ?");
    ${'$'}stmt->execute([${'$'}candidate, ${'$'}callId]);
    echo json_encode(["success" => true, "message" => "ICE do chamador adicionado"]);
} else if (${'$'}action === 'add_receiver_ice') {
    ${'$'}stmt = ${'$'}pdo->prepare("UPDATE call_logs SET receiver_ice = CONCAT(COALESCE(receiver_ice, ''), ?, '\n') WHERE call_id = ?");
    ${'$'}stmt->execute([${'$'}candidate, ${'$'}callId]);
    echo json_encode(["success" => true, "message" => "ICE do recebedor adicionado"]);
} else if (${'$'}action === 'get_signals') {
    ${'$'}stmt = ${'$'}pdo->prepare("SELECT call_id, status, sdp_offer, sdp_answer, caller_ice, receiver_ice FROM call_logs WHERE call_id = ?");
    ${'$'}stmt->execute([${'$'}callId]);
    ${'$'}row = ${'$'}stmt->fetch(PDO::FETCH_ASSOC);
    echo json_encode(["success" => true, "data" => ${'$'}row]);
} else {
    echo json_encode(["success" => false, "message" => "Ação de sinalização inválida"]);
}
?>"""

    /**
     * Accepts follower_id or user_id, and following_id or target_user_id. INSERT IGNORE together
     * with unique_follow turns a repeated follow into a no-op. Under IGNORE, MySQL also reduces a
     * foreign-key failure for an unknown user to a warning, so nothing is inserted yet success is
     * still returned.
     */
    val FOLLOW_PHP = """<?php
// follow.php - Seguir usuário
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true);

${'$'}followerId = ${'$'}data['follower_id'] ?? ${'$'}data['user_id'] ?? '';
${'$'}followingId = ${'$'}data['following_id'] ?? ${'$'}data['target_user_id'] ?? '';

if (empty(${'$'}followerId) || empty(${'$'}followingId)) {
    echo json_encode(["success" => false, "message" => "IDs ausentes"]);
    exit();
}

${'$'}pdo = getDbConnection();
${'$'}stmt = ${'$'}pdo->prepare("INSERT IGNORE INTO follows (follower_id, following_id) VALUES (?, ?)");
${'$'}stmt->execute([${'$'}followerId, ${'$'}followingId]);

echo json_encode(["success" => true, "message" => "Seguindo usuário com sucesso"]);
?>"""

    /**
     * Deletes the single follower/following pair. Deleting a pair that does not exist affects no
     * rows and still reports success, so repeated calls are harmless.
     */
    val UNFOLLOW_PHP = """<?php
// unfollow.php - Deixar de seguir usuário
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true);

${'$'}followerId = ${'$'}data['follower_id'] ?? ${'$'}data['user_id'] ?? '';
${'$'}followingId = ${'$'}data['following_id'] ?? ${'$'}data['target_user_id'] ?? '';

if (empty(${'$'}followerId) || empty(${'$'}followingId)) {
    echo json_encode(["success" => false, "message" => "IDs ausentes"]);
    exit();
}

${'$'}pdo = getDbConnection();
${'$'}stmt = ${'$'}pdo->prepare("DELETE FROM follows WHERE follower_id = ? AND following_id = ?");
${'$'}stmt->execute([${'$'}followerId, ${'$'}followingId]);

echo json_encode(["success" => true, "message" => "Deixou de seguir com sucesso"]);
?>"""

    /**
     * Unlike the list endpoints, this returns the real email and fcm_token. followers_count counts
     * rows where the user is following_id, and following_count counts rows where the user is
     * follower_id. fetchColumn yields a string, so (int) makes both JSON numbers.
     */
    val PROFILE_PHP = """<?php
// profile.php - Retorna perfil de um usuário
require_once 'config.php';

${'$'}userId = ${'$'}_GET['user_id'] ?? '';

if (empty(${'$'}userId)) {
    echo json_encode(["success" => false, "message" => "user_id ausente"]);
    exit();
}

${'$'}pdo = getDbConnection();
${'$'}stmt = ${'$'}pdo->prepare("SELECT id, username, name, email, avatar_url, bio, fcm_token FROM users WHERE id = ?");
${'$'}stmt->execute([${'$'}userId]);
${'$'}user = ${'$'}stmt->fetch(PDO::FETCH_ASSOC);

if (${'$'}user) {
    ${'$'}stmtFollowers = ${'$'}pdo->prepare("SELECT COUNT(*) FROM follows WHERE following_id = ?");
    ${'$'}stmtFollowers->execute([${'$'}userId]);
    ${'$'}user['followers_count'] = (int)${'$'}stmtFollowers->fetchColumn();

    ${'$'}stmtFollowing = ${'$'}pdo->prepare("SELECT COUNT(*) FROM follows WHERE follower_id = ?");
    ${'$'}stmtFollowing->execute([${'$'}userId]);
    ${'$'}user['following_count'] = (int)${'$'}stmtFollowing->fetchColumn();

    echo json_encode(["success" => true, "data" => ${'$'}user]);
} else {
    echo json_encode(["success" => false, "message" => "Usuário não encontrado"]);
}
?>"""

    /**
     * unique_block makes repeat blocks no-ops under INSERT IGNORE. A block row makes initiate_call
     * refuse calls from blocked_id to blocker_id and hides the blocked user from the blocker's
     * suggestions and search. Existing follows are left in place.
     */
    val BLOCK_USER_PHP = """<?php
// block_user.php - Bloquear usuário
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true);

${'$'}blockerId = ${'$'}data['blocker_id'] ?? '';
${'$'}blockedId = ${'$'}data['blocked_id'] ?? '';

if (empty(${'$'}blockerId) || empty(${'$'}blockedId)) {
    echo json_encode(["success" => false, "message" => "IDs ausentes"]);
    exit();
}

${'$'}pdo = getDbConnection();
${'$'}stmt = ${'$'}pdo->prepare("INSERT IGNORE INTO blocks (blocker_id, blocked_id) VALUES (?, ?)");
${'$'}stmt->execute([${'$'}blockerId, ${'$'}blockedId]);

echo json_encode(["success" => true, "message" => "Usuário bloqueado com sucesso"]);
?>"""

    /**
     * Removes the one blocker/blocked pair. Calling it again, or for a pair that was never
     * blocked, changes nothing and still returns success.
     */
    val UNBLOCK_USER_PHP = """<?php
// unblock_user.php - Desbloquear usuário
require_once 'config.php';

${'$'}json = file_get_contents('php://input');
${'$'}data = json_decode(${'$'}json, true);

${'$'}blockerId = ${'$'}data['blocker_id'] ?? '';
${'$'}blockedId = ${'$'}data['blocked_id'] ?? '';

if (empty(${'$'}blockerId) || empty(${'$'}blockedId)) {
    echo json_encode(["success" => false, "message" => "IDs ausentes"]);
    exit();
}

${'$'}pdo = getDbConnection();
${'$'}stmt = ${'$'}pdo->prepare("DELETE FROM blocks WHERE blocker_id = ? AND blocked_id = ?");
${'$'}stmt->execute([${'$'}blockerId, ${'$'}blockedId]);

echo json_encode(["success" => true, "message" => "Usuário desbloqueado com sucesso"]);
?>"""

    /**
     * The unique username and email keys back register's conflict checks, and the primary key on
     * users.id is what its ON DUPLICATE KEY upsert matches. The unique pair keys on follows and
     * blocks make their INSERT IGNORE calls idempotent, and ON DELETE CASCADE removes those rows
     * with the user. call_logs has no foreign keys, so a call can name a user with no row, which
     * is why check_pending_calls uses a LEFT JOIN. The trailing ALTER statements add the token and
     * signaling columns to tables created without them.
     */
    val DATABASE_SQL = """-- SampleApp MySQL Database Schema
CREATE DATABASE IF NOT EXISTS sampleapp_db CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
USE sampleapp_db;

CREATE TABLE IF NOT EXISTS users (
    id VARCHAR(64) PRIMARY KEY,
    username VARCHAR(50) UNIQUE NOT NULL,
    name VARCHAR(100) NOT NULL,
    email VARCHAR(100) UNIQUE NOT NULL,
    password_hash VARCHAR(255),
    avatar_url TEXT,
    bio TEXT,
    fcm_token TEXT,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS follows (
    id INT AUTO_INCREMENT PRIMARY KEY,
    follower_id VARCHAR(64),
    following_id VARCHAR(64),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    FOREIGN KEY (follower_id) REFERENCES users(id) ON DELETE CASCADE,
    FOREIGN KEY (following_id) REFERENCES users(id) ON DELETE CASCADE,
    UNIQUE KEY unique_follow (follower_id, following_id)
);

CREATE TABLE IF NOT EXISTS blocks (
    id INT AUTO_INCREMENT PRIMARY KEY,
    blocker_id VARCHAR(64),
    blocked_id VARCHAR(64),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    FOREIGN KEY (blocker_id) REFERENCES users(id) ON DELETE CASCADE,
    FOREIGN KEY (blocked_id) REFERENCES users(id) ON DELETE CASCADE,
    UNIQUE KEY unique_block (blocker_id, blocked_id)
);

CREATE TABLE IF NOT EXISTS call_logs (
    id INT AUTO_INCREMENT PRIMARY KEY,
    call_id VARCHAR(64) UNIQUE NOT NULL,
    caller_id VARCHAR(64),
    receiver_id VARCHAR(64),
    call_type VARCHAR(10) DEFAULT 'VIDEO',
    status VARCHAR(20) DEFAULT 'RINGING',
    sdp_offer TEXT,
    sdp_answer TEXT,
    caller_ice TEXT,
    receiver_ice TEXT,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Migrações automáticas para tabelas já existentes no seu MySQL:
ALTER TABLE users ADD COLUMN fcm_token TEXT;
ALTER TABLE call_logs ADD COLUMN sdp_offer TEXT;
ALTER TABLE call_logs ADD COLUMN sdp_answer TEXT;
ALTER TABLE call_logs ADD COLUMN caller_ice TEXT;
ALTER TABLE call_logs ADD COLUMN receiver_ice TEXT;"""
}
