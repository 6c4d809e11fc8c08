package com.zaldavio.nativesoundpool;

import android.content.Context;

import com.zaldavio.nativesoundpool.bass.DevicePropertyCalculator;
import com.zaldavio.nativesoundpool.bass.MidiBassOutputPort;
import com.zaldavio.nativesoundpool.bass.MidiBassReceiver;

/**
 * Process-wide singleton around one BASS output port. It always plays on channel 0, and every
 * event is dropped silently while no receiver is bound.
 */
public class MidiChannelPlayer {

    private static MidiChannelPlayer mMidiChannelPlayer;

    public static MidiChannelPlayer getMidiPlayer(Context context) {

        // Only the first call opens audio output, using the device's recommended sample rate and
        // buffer size. Later calls return the same instance and ignore the context.
        if (mMidiChannelPlayer == null) {
            int samplerate = DevicePropertyCalculator.getRecommendedSampleRate(context);
            int bufferSize = DevicePropertyCalculator.getRecommendedBufferSize(context);
            MidiBassOutputPort out = new MidiBassOutputPort(context, samplerate, bufferSize);
            out.open();

            mMidiChannelPlayer = new MidiChannelPlayer(0, out);
        }

        return mMidiChannelPlayer;
    }

    public static void closeMidiPlayer() {
        if (mMidiChannelPlayer != null) {
            // Closing frees BASS. Clearing the field makes the next getMidiPlayer build and open a
            // fresh port.
            mMidiChannelPlayer._outputPort.close();
            mMidiChannelPlayer = null;
        }
    }

    private MidiBassOutputPort _outputPort;
    private MidiBassReceiver _receiver;
    private int _channel;

    private int _program;
    private int _bank;

    private MidiChannelPlayer(int channel, MidiBassOutputPort output) {
        _channel = channel;
        _receiver = output.getReceiver();
        _outputPort = output;
    }

    /**
     * Every later event goes to this receiver, but closeMidiPlayer still closes the port's own
     * receiver.
     */
    public void bindNewReceiver(MidiBassReceiver receiver) {
        this._receiver = receiver;
    }

    public void unbindMidiReceiver() {
        this._receiver = null;
    }

    /**
     * @return the current program on this player.
     */
    public int getProgramId() {
        return _program;
    }

    /**
     * @return the current bank on this player.
     */
    public int getBank() {
        return _bank;
    }

    /**
     * @return the channel this player is bound to.
     */
    public int getChannelIndex() {
        return _channel;
    }

    /**
     * Start playing a note.
     *
     * @param note		the MIDI note number to play.
     * @param velocity	the velocity at which to play the note.
     */
    public void playNote(int note, int velocity) {
        if (_receiver != null) {
            _receiver.sendNoteOn(_channel, note, velocity);
        }
    }

    /**
     * Release a note.
     *
     * @param note		the note number to stop.
     */
    public void stopNote(int note) {
        if (_receiver != null) {
            _receiver.sendNoteOff(_channel, note, 0);
        }
    }

    /**
     * Bend the pitch of this basic player.
     *
     * @param amount		the value of the pitch bend
     */
    public void pitchBend(int amount) {
        if (_receiver != null) {
            _receiver.sendPitchBend(_channel, amount);
        }
    }

    /**
     * Send a MIDI CC command to this player.
     *
     * @param number the cc number to send.
     * @param value the cc value to send.
     */
    public void controlChange(int number, int value) {
        if (_receiver != null) {
            _receiver.sendControlChange(_channel, number, value);
        }
    }

    /**
     * Change the program (preset) on the synth.
     *
     * @param program	the program to load
     */
    public void programChange(int program) {
        if (_receiver != null) {
            // Set only when a receiver is bound, so getProgramId reports the last value sent, even
            // if loading that patch failed.
            _program = program;
            _receiver.sendProgramChange(_channel, program);
        }
    }

    public void programChange(int bank, int program) {
        if (_receiver != null) {
            // Bank and program are recorded together so getBank and getProgramId stay consistent
            // with the last request.
            _bank = bank;
            _program = program;
            _receiver.sendProgramChange(_channel, bank, program);
        }
    }

    public void systemReset() {
        if (_receiver != null) {
            _receiver.sendSystemReset();
        }
    }

    public void allNotesOff() {
        if (_receiver != null) {
            _receiver.sendAllNotesOff();
        }
    }
}
