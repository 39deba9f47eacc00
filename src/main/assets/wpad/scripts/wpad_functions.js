// PAC helper functions available to proxy auto-config scripts, built on the native helpers that
// DuktapeScriptHelper binds (dnsResolveNative, dnsResolveExNative, myIpAddressNative, ...).

function isPlainHostName(host) {
    return host.indexOf('.') < 0;
}

function dnsDomainIs(host, domain) {
    return host.length >= domain.length && host.substring(host.length - domain.length) == domain;
}

function localHostOrDomainIs(host, hostdom) {
    return host == hostdom || (isPlainHostName(host) && hostdom.indexOf(host + '.') == 0);
}

function dnsResolve(host) {
    var ip = dnsResolveNative(host);
    return ip ? ip : null;
}

function dnsResolveEx(host) {
    var ips = dnsResolveExNative(host);
    return ips ? ips : "";
}

function isResolvable(host) {
    return dnsResolve(host) != null;
}

function isResolvableEx(host) {
    return dnsResolveEx(host) != "";
}

function myIpAddress() {
    var ip = myIpAddressNative();
    return ip ? ip : "127.0.0.1";
}

function myIpAddressEx() {
    return myIpAddressExNative();
}

function dnsDomainLevels(host) {
    return host.split('.').length - 1;
}

function shExpMatch(str, shexp) {
    var re = shexp.replace(/[.+^${}()|[\]\\\/]/g, '\\$&').replace(/\*/g, '.*').replace(/\?/g, '.');
    return new RegExp('^' + re + '$').test(str);
}

function pacAddrToInt(ip) {
    var parts = ip.split('.');
    return ((parts[0] & 255) << 24) | ((parts[1] & 255) << 16) | ((parts[2] & 255) << 8) | (parts[3] & 255);
}

function isInNet(host, pattern, mask) {
    var ip = /^\d{1,3}(\.\d{1,3}){3}$/.test(host) ? host : dnsResolve(host);
    if (!ip) {
        return false;
    }
    var m = pacAddrToInt(mask);
    return (pacAddrToInt(ip) & m) == (pacAddrToInt(pattern) & m);
}

var PAC_DAYS = ['SUN', 'MON', 'TUE', 'WED', 'THU', 'FRI', 'SAT'];
var PAC_MONTHS = ['JAN', 'FEB', 'MAR', 'APR', 'MAY', 'JUN', 'JUL', 'AUG', 'SEP', 'OCT', 'NOV', 'DEC'];

// splits a trailing "GMT" off the arguments
function pacArgs(args) {
    var list = Array.prototype.slice.call(args);
    var gmt = list.length > 0 && list[list.length - 1] == 'GMT';
    if (gmt) {
        list.pop();
    }
    return { list: list, gmt: gmt };
}

// true when value lies in [from, to], the range wrapping round when from > to
function pacInRange(value, from, to) {
    return from <= to ? (value >= from && value <= to) : (value >= from || value <= to);
}

function weekdayRange() {
    var a = pacArgs(arguments);
    var now = new Date();
    var day = a.gmt ? now.getUTCDay() : now.getDay();
    var from = PAC_DAYS.indexOf(a.list[0]);
    var to = a.list.length > 1 ? PAC_DAYS.indexOf(a.list[1]) : from;
    if (from < 0 || to < 0) {
        return false;
    }
    return pacInRange(day, from, to);
}

function dateRange() {
    var a = pacArgs(arguments);
    var now = new Date();
    var cur = {
        day: a.gmt ? now.getUTCDate() : now.getDate(),
        month: a.gmt ? now.getUTCMonth() : now.getMonth(),
        year: a.gmt ? now.getUTCFullYear() : now.getFullYear()
    };
    // each argument is a day (1-31), a month name or a year (four digits)
    var parts = [];
    for (var i = 0; i < a.list.length; i++) {
        var v = a.list[i];
        var month = PAC_MONTHS.indexOf(String(v));
        if (month >= 0) {
            parts.push({ kind: 'month', value: month });
        } else if (Number(v) > 31) {
            parts.push({ kind: 'year', value: Number(v) });
        } else {
            parts.push({ kind: 'day', value: Number(v) });
        }
    }
    if (parts.length == 0 || parts.length % 2 == 1 && parts.length > 1) {
        return false;
    }
    var half = parts.length == 1 ? 1 : parts.length / 2;
    var start = parts.slice(0, half);
    var end = parts.length == 1 ? start : parts.slice(half);
    function key(fields, date) {
        var k = 0;
        for (var j = 0; j < fields.length; j++) {
            var f = fields[j].kind;
            var scale = f == 'year' ? 10000 : (f == 'month' ? 100 : 1);
            k += (date ? date[f] : fields[j].value) * scale;
        }
        return k;
    }
    var hasYear = start.some(function (p) { return p.kind == 'year'; });
    var from = key(start), to = key(end), value = key(start, cur);
    return hasYear ? (value >= from && value <= to) : pacInRange(value, from, to);
}

function timeRange() {
    var a = pacArgs(arguments);
    var n = a.list.map(Number);
    var now = new Date();
    var h = a.gmt ? now.getUTCHours() : now.getHours();
    var m = a.gmt ? now.getUTCMinutes() : now.getMinutes();
    var s = a.gmt ? now.getUTCSeconds() : now.getSeconds();
    var value = h * 3600 + m * 60 + s;
    var from, to;
    if (n.length == 1) {
        return h == n[0];
    } else if (n.length == 2) {
        from = n[0] * 3600; to = n[1] * 3600 - 1;
    } else if (n.length == 4) {
        from = n[0] * 3600 + n[1] * 60; to = n[2] * 3600 + n[3] * 60 - 1;
    } else if (n.length == 6) {
        from = n[0] * 3600 + n[1] * 60 + n[2]; to = n[3] * 3600 + n[4] * 60 + n[5];
    } else {
        return false;
    }
    return pacInRange(value, from, to < 0 ? 86399 : to);
}

// called by the app for every lookup
function getProxyTypeFromUrl(host, url) {
    return FindProxyForURL(url, host);
}
