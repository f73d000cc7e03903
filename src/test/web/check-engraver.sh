#!/bin/bash
# Checks the engraving page (src/main/assets/verovio/index.html) once in headless Chromium: the app's own
# exporter writes the MusicXML of the tests' two-hand tune (ScoreStudioTest's TUNE), a stand-in
# VelriTraScoreBridge records the page's calls, and the page engraves it and makes a PDF.
# Run after `mvn test-compile` (it needs target/classes and target/test-classes); writes target/engraver-check/.
set -euo pipefail
cd "$(dirname "$0")/../../.."
out=target/engraver-check; rm -rf "$out"; mkdir -p "$out"
cp src/main/assets/verovio/* "$out/"
stdlib=$(find ~/.m2/repository/org/jetbrains/kotlin/kotlin-stdlib -name 'kotlin-stdlib-2*.jar' ! -name '*sources*' | head -1)
cat > "$out/ExportScore.java" <<'JAVA'
import com.velritra.native421.*;
public class ExportScore {
    public static void main(String[] args) throws Exception {
        byte[] midi = ScoreStudioTestKt.getTUNE();
        PianoScore score = PianoScoreBuilder.INSTANCE.build("Little Tune", MidiSongParser.INSTANCE.parse(midi));
        java.nio.file.Files.writeString(java.nio.file.Path.of(args[0]), PianoScoreMusicXmlExporter.INSTANCE.export(score));
    }
}
JAVA
java -cp "target/classes:target/test-classes:$stdlib" "$out/ExportScore.java" "$out/score.musicxml"
# The studio's own calls, in its order: clearScore, beginScore, 120,000-character chunks, finishScore, then the PDF.
python3 - "$out" <<'PY'
import base64, sys
out = sys.argv[1]
xml = base64.b64encode(open(out + "/score.musicxml", "rb").read()).decode()
chunks = ",".join("'%s'" % xml[i:i + 120000] for i in range(0, len(xml), 120000))
check = """
var calls = [], pdf = [];
window.VelriTraScoreBridge = {
  onRendered: function (w, h, s, t) { calls.push(['onRendered', w, h, s, t]); window.generateScorePdf(); },
  onError: function (m) { calls.push(['onError', m]); done(); },
  onPdfStart: function (n) { calls.push(['onPdfStart', n]); },
  onPdfChunk: function (b) { calls.push(['onPdfChunk', b.length]); pdf.push(b); },
  onPdfComplete: function () { calls.push(['onPdfComplete']); done(); },
  onPdfError: function (m) { calls.push(['onPdfError', m]); done(); }
};
function done() {
  var l = document.getElementById('loading');
  var probes = { ready: window.__paReady, module: !!(window.verovio && window.verovio.module), toolkit: typeof window.renderScore,
    loading: l ? l.textContent : 'none', score: document.getElementById('score').childElementCount };
  var pre = document.createElement('pre'); pre.id = 'check';
  pre.textContent = JSON.stringify({ calls: calls, probes: probes, pdf: pdf });
  document.body.appendChild(pre);
}
window.addEventListener('load', function () {
  window.clearScore(); window.beginScore(7);
  [CHUNKS].forEach(function (c) { window.appendScoreChunk(c); });
  window.finishScore();
});
""".replace("CHUNKS", chunks)
open(out + "/check.js", "w").write(check)
page = open(out + "/index.html").read().replace("<body>", '<body>\n<script src="check.js"></script>', 1)
open(out + "/check.html", "w").write(page)
PY
# Chromium over its DevTools pipe: the page is read once it has put its report into #check.
node - "file://$PWD/$out/check.html" "$PWD/$out/profile" > "$out/result.json" <<'JS'
const chrome = require('child_process').spawn('chromium', ['--headless', '--no-sandbox', '--disable-gpu',
  '--allow-file-access-from-files', '--remote-debugging-pipe', '--user-data-dir=' + process.argv[3], process.argv[2]],
  { stdio: ['ignore', 'ignore', 'ignore', 'pipe', 'pipe'] });
let id = 0, buffer = '';
const waiting = {};
const send = (method, params, sessionId) => new Promise(resolve => {
  waiting[++id] = resolve;
  chrome.stdio[3].write(JSON.stringify({ id, method, params, sessionId }) + '\0');
});
chrome.stdio[4].setEncoding('utf8');
chrome.stdio[4].on('data', data => {
  buffer += data;
  for (let end; (end = buffer.indexOf('\0')) >= 0; buffer = buffer.slice(end + 1)) {
    const reply = JSON.parse(buffer.slice(0, end));
    if (waiting[reply.id]) waiting[reply.id](reply.result || reply);
  }
});
setTimeout(() => { chrome.kill(); process.exit(1); }, 180000);
(async () => {
  const page = (await send('Target.getTargets')).targetInfos.find(t => t.type === 'page');
  const { sessionId } = await send('Target.attachToTarget', { targetId: page.targetId, flatten: true });
  // Asked again while the page is still replacing the first blank one.
  for (let report; !(report && report.result); await new Promise(wait => setTimeout(wait, 300))) {
    report = await send('Runtime.evaluate', { awaitPromise: true, returnByValue: true, expression:
      "new Promise(r => (function poll() { var c = document.getElementById('check'); c ? r(c.textContent) : setTimeout(poll, 200); })())" }, sessionId);
    if (report.result) process.stdout.write(report.result.value);
  }
  chrome.kill();
  process.exit(0);
})();
JS
python3 - "$out" <<'PY'
import base64, json, sys
out = sys.argv[1]
result = json.load(open(out + "/result.json"))
for call in result["calls"]: print("bridge:", *call)
print("probes:", result["probes"])
data = base64.b64decode("".join(result["pdf"]))
open(out + "/score.pdf", "wb").write(data)
names = [c[0] for c in result["calls"]]
ok = names[:2] == ["onRendered", "onPdfStart"] and names[-1] == "onPdfComplete" and result["calls"][0][4] == 7 \
    and data.startswith(b"%PDF") and len(data) == result["calls"][1][1]
print("PDF: %d bytes -> %s/score.pdf" % (len(data), out))
print("OK" if ok else "FAIL")
sys.exit(0 if ok else 1)
PY
