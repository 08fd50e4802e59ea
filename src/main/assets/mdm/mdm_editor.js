// The editor page: talks to the app through MdmNative.request(id, op, body); the app answers
// through window.mdmEditorResult(id, json) with {"ok", "value"} or {"ok": false, "error"}.
(function () {
  var next = 1, pending = {}, state = null, saved = "";
  var text = document.getElementById("document"), status = document.getElementById("status");

  function request(op, body, done) {
    var id = String(next++);
    pending[id] = done;
    status.textContent = "Выполняется…";
    MdmNative.request(id, op, JSON.stringify(body));
  }

  function show(value) { text.value = JSON.stringify(value, null, 2); }

  window.mdmEditorResult = function (id, json) {
    var done = pending[id], result = JSON.parse(json);
    delete pending[id];
    if (!result.ok) { status.textContent = result.error; return; }
    status.textContent = "Готово";
    if (done) done(result.value);
  };

  // An edit that was neither read from nor saved to the server is a dirty draft.
  window.mdmEditorDirty = function () { return text.value !== saved; };

  document.getElementById("read").onclick = function () {
    request("read", {}, function (value) { state = value; show(value.document); saved = text.value; });
  };

  document.getElementById("save").onclick = function () {
    if (!state) { status.textContent = "Сначала прочитайте настройки."; return; }
    request("save", {
      policyRevision: state.policyRevision, expectedRevision: state.revision, expectedGeneration: state.generation,
      requestId: String(Date.now()), document: JSON.parse(text.value)
    }, function (value) { state.revision = value.revision; saved = text.value; status.textContent = "Сохранено, ревизия " + value.revision; });
  };

  document.getElementById("import").onclick = function () {
    if (!state) { status.textContent = "Сначала прочитайте настройки."; return; }
    request("import", { document: JSON.parse(text.value) }, function (value) { show(value.candidate); status.textContent = "Импорт в черновик. Проверьте и отправьте."; });
  };
})();
