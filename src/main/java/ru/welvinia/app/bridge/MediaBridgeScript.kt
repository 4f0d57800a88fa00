/*
 * Holds a JavaScript program, kept as one string, that runs inside a WebView page to mirror its
 * audio playback to the native LumiNative object and to let native code control that playback. The
 * script wraps navigator.mediaSession's metadata setter, setPositionState and setActionHandler. It
 * also polls playbackState every 500 ms and listens to events on audio elements found in the
 * document, including ones added later, which a MutationObserver picks up. Metadata and state pass
 * through postMeta and postState, which drop repeats before calling the bridge. The play, pause,
 * next, previous and seek methods of window.__lumiMedia try the web app's lumi-media event first,
 * then a captured mediaSession handler, then the audio element where one applies.
 */
package ru.welvinia.app.bridge

/**
 * JavaScript injected into the WebView that hooks `navigator.mediaSession` and `<audio>` elements,
 * forwards metadata/state to the native bridge and exposes `window.__lumiMedia` for native controls.
 */
object MediaBridgeScript {

    /**
     * The __lumiAndroidInjected flag makes a second run of the script return at once, so hooks and
     * listeners are not installed twice. postState lets a call through when playing differs from
     * the last value sent, or when 1000 ms have passed since the last send. For example, with
     * timeupdate events at 0, 250 and 1000 ms while playing, the first and third are sent, and a
     * pause at 1100 ms is sent at once. postMeta sends only when the JSON of its normalized fields
     * changes. While the page sets window.__lumiAndroidWeb, both functions return early and
     * controls go out as lumi-media events instead.
     */
    val SOURCE: String = """
        (function() {
          if (window.__lumiAndroidInjected) return;
          window.__lumiAndroidInjected = true;

          function safeCall(fn, arg) {
            try {
              if (typeof LumiNative !== 'undefined' && LumiNative[fn]) {
                // The bridge matches a method by its argument count: postReady takes none.
                if (arg === undefined) LumiNative[fn]();
                else LumiNative[fn](typeof arg === 'string' ? arg : JSON.stringify(arg || {}));
              }
            } catch (e) { /* ignore */ }
          }

          // The page fires media events several times a second. Native rebuilds the notification on every call,
          // which janked the whole WebView (and the sound with it): send metadata only when it changes
          // and the playback state at most once a second (immediately when play/pause flips).
          var lastMeta = '';
          var lastPlaying = null;
          var lastStateAt = 0;

          function postMeta(m) {
            if (window.__lumiAndroidWeb) return; // the page (AndroidMedia.tsx) sends the real info itself
            var meta = {
              title: m.title || m.track || document.title || 'Lumi',
              artist: m.artist || m.byline || '',
              album: m.album || m.albumName || '',
              artworkUrl: m.artworkUrl || (m.artwork && m.artwork[0] && (m.artwork[0].src || m.artwork[0])) || '',
              trackId: m.trackId || m.id || ''
            };
            var key = JSON.stringify(meta);
            if (key === lastMeta) return;
            lastMeta = key;
            safeCall('postMetadata', meta);
          }

          function postState(s) {
            if (window.__lumiAndroidWeb) return;
            var playing = !!s.playing;
            var now = Date.now();
            if (playing === lastPlaying && now - lastStateAt < 1000) return;
            lastPlaying = playing;
            lastStateAt = now;
            safeCall('postPlaybackState', {
              playing: playing,
              position: Number(s.position) || 0,
              duration: Number(s.duration) || 0,
              playbackRate: Number(s.playbackRate) || 1
            });
          }

          window.__lumiAndroid = {
            postMetadata: postMeta,
            postPlaybackState: postState,
            postReady: function() { safeCall('postReady'); },
            postFavorite: function(s) {
              safeCall('postFavorite', { favorite: !!(s && s.favorite), trackId: (s && s.trackId) || '' });
            }
          };

          // --- Hook navigator.mediaSession if present ---
          try {
            if (navigator.mediaSession) {
              var ms = navigator.mediaSession;
              var _artwork = null;

              // Wrap metadata setter
              try {
                var metaProp = Object.getOwnPropertyDescriptor(ms, 'metadata')
                  || Object.getOwnPropertyDescriptor(Object.getPrototypeOf(ms), 'metadata');
                if (metaProp && metaProp.set) {
                  var origSet = metaProp.set;
                  Object.defineProperty(ms, 'metadata', {
                    configurable: true,
                    get: metaProp.get ? metaProp.get.bind(ms) : function() { return _artwork; },
                    set: function(md) {
                      origSet.call(ms, md);
                      if (md) {
                        var art = '';
                        try {
                          if (md.artwork && md.artwork.length) art = md.artwork[0].src || '';
                        } catch (_) {}
                        postMeta({
                          title: md.title,
                          artist: md.artist,
                          album: md.album,
                          artworkUrl: art
                        });
                      }
                    }
                  });
                }
              } catch (_) {}

              // Observe playbackState changes via periodic poll + wrap if possible
              var lastPs = ms.playbackState;
              setInterval(function() {
                try {
                  if (ms.playbackState !== lastPs) {
                    lastPs = ms.playbackState;
                    var audio = document.querySelector('audio');
                    postState({
                      playing: lastPs === 'playing',
                      position: audio ? audio.currentTime : 0,
                      duration: audio ? audio.duration : 0,
                      playbackRate: audio ? audio.playbackRate : 1
                    });
                  }
                } catch (_) {}
              }, 500);

              // Wrap setPositionState
              if (typeof ms.setPositionState === 'function') {
                var origPos = ms.setPositionState.bind(ms);
                ms.setPositionState = function(state) {
                  origPos(state);
                  if (state) {
                    postState({
                      playing: ms.playbackState === 'playing',
                      position: state.position || 0,
                      duration: state.duration || 0,
                      playbackRate: state.playbackRate || 1
                    });
                  }
                };
              }
            }
          } catch (_) {}

          // --- Observe HTMLAudioElement ---
          function bindAudio(audio) {
            if (!audio || audio.__lumiBound) return;
            audio.__lumiBound = true;
            function emit() {
              postState({
                playing: !audio.paused,
                position: audio.currentTime || 0,
                duration: audio.duration || 0,
                playbackRate: audio.playbackRate || 1
              });
              // Try to pull title from nearby media session or page
              try {
                if (navigator.mediaSession && navigator.mediaSession.metadata) {
                  var md = navigator.mediaSession.metadata;
                  var art = '';
                  if (md.artwork && md.artwork.length) art = md.artwork[0].src || '';
                  postMeta({ title: md.title, artist: md.artist, album: md.album, artworkUrl: art });
                }
              } catch (_) {}
            }
            ['play', 'pause', 'timeupdate', 'ended', 'ratechange', 'loadedmetadata', 'durationchange'].forEach(function(ev) {
              audio.addEventListener(ev, emit);
            });
          }

          document.querySelectorAll('audio').forEach(bindAudio);
          try {
            var obs = new MutationObserver(function(mutations) {
              mutations.forEach(function(m) {
                m.addedNodes && m.addedNodes.forEach(function(n) {
                  if (n.nodeName === 'AUDIO') bindAudio(n);
                  if (n.querySelectorAll) n.querySelectorAll('audio').forEach(bindAudio);
                });
              });
            });
            obs.observe(document.documentElement || document.body, { childList: true, subtree: true });
          } catch (_) {}

          // --- Native → Web control surface ---
          function dispatchMediaAction(action, details) {
            try {
              if (navigator.mediaSession && navigator.mediaSession.__lumiHandlers && navigator.mediaSession.__lumiHandlers[action]) {
                navigator.mediaSession.__lumiHandlers[action](details || {});
                return true;
              }
            } catch (_) {}
            // Fallback: wrap setActionHandler to capture handlers
            return false;
          }

          try {
            if (navigator.mediaSession && typeof navigator.mediaSession.setActionHandler === 'function') {
              var origHandler = navigator.mediaSession.setActionHandler.bind(navigator.mediaSession);
              navigator.mediaSession.__lumiHandlers = navigator.mediaSession.__lumiHandlers || {};
              navigator.mediaSession.setActionHandler = function(action, handler) {
                navigator.mediaSession.__lumiHandlers[action] = handler;
                return origHandler(action, handler);
              };
            }
          } catch (_) {}

          function findAudio() {
            return document.querySelector('audio');
          }

          // The web app (AndroidMedia.tsx) sets window.__lumiAndroidWeb and listens for these events; its player
          // keeps its own wanted state, so pausing/playing the <audio> element behind its back is undone at once.
          function viaWeb(action, extra) {
            if (!window.__lumiAndroidWeb) return false;
            var detail = { action: action };
            if (extra) for (var k in extra) detail[k] = extra[k];
            document.dispatchEvent(new CustomEvent('lumi-media', { detail: detail }));
            return true;
          }

          window.__lumiMedia = {
            play: function() {
              if (viaWeb('play')) return;
              if (dispatchMediaAction('play')) return;
              var a = findAudio();
              if (a) { a.play().catch(function(){}); return; }
              document.dispatchEvent(new CustomEvent('lumi-media', { detail: { action: 'play' } }));
            },
            pause: function() {
              if (viaWeb('pause')) return;
              if (dispatchMediaAction('pause')) return;
              var a = findAudio();
              if (a) { a.pause(); return; }
              document.dispatchEvent(new CustomEvent('lumi-media', { detail: { action: 'pause' } }));
            },
            next: function() {
              if (viaWeb('next')) return;
              if (dispatchMediaAction('nexttrack')) return;
              document.dispatchEvent(new CustomEvent('lumi-media', { detail: { action: 'next' } }));
              // Media keys style
              try {
                document.dispatchEvent(new KeyboardEvent('keydown', { key: 'MediaTrackNext', bubbles: true }));
              } catch (_) {}
            },
            previous: function() {
              if (viaWeb('previous')) return;
              if (dispatchMediaAction('previoustrack')) return;
              document.dispatchEvent(new CustomEvent('lumi-media', { detail: { action: 'previous' } }));
              try {
                document.dispatchEvent(new KeyboardEvent('keydown', { key: 'MediaTrackPrevious', bubbles: true }));
              } catch (_) {}
            },
            toggleFavorite: function() {
              document.dispatchEvent(new CustomEvent('lumi-media', { detail: { action: 'favorite' } }));
            },
            seek: function(seconds) {
              var pos = Number(seconds) || 0;
              if (viaWeb('seek', { position: pos })) return;
              if (dispatchMediaAction('seekto', { seekTime: pos })) return;
              var a = findAudio();
              if (a && !isNaN(pos)) { a.currentTime = pos; return; }
              document.dispatchEvent(new CustomEvent('lumi-media', { detail: { action: 'seek', position: pos } }));
            }
          };

          safeCall('postReady');
          // Tell the page the bridge is attached, so it can push the current heart state.
          try { window.dispatchEvent(new Event('lumi-android-ready')); } catch (_) {}
        })();
    """.trimIndent()
}
