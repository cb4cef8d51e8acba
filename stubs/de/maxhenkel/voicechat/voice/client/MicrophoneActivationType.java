// Stand-in for Simple Voice Chat's MicrophoneActivationType: push-to-talk or voice activation.
package de.maxhenkel.voicechat.voice.client;

public enum MicrophoneActivationType { PTT, VOICE }
